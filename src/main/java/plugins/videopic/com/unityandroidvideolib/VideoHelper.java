/*
 * Runs a pick-and-compress flow for a Unity app through static state shared with the videopicker
 * activity. Call records the compression level and opens that activity, which asks for a video,
 * stores the chosen file path in path and calls ReduceQuality. ReduceQuality starts one
 * compression task into a new file under tmpVideos, then sends the output path, or an empty string
 * on failure, to Unity's "Main Camera" object.
 */
package plugins.videopic.com.unityandroidvideolib;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.vincent.videocompressor.VideoCompress;

import java.io.File;
import java.util.UUID;

public class VideoHelper {
    /**
     * Only the most recently started task is kept, so ReduceQuality and videopicker.onDestroy can
     * cancel it.
     */
    static VideoCompress.VideoCompressTask task;
    static String outpath = "";
    static String path = "";
    static int compressionStatus = 0;
    static Activity _activity;

    public static void PickVideo(Activity act) {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        act.startActivityForResult(Intent.createChooser(intent, "Select Video"), 111);
    }

    public static void ReduceQuality(Activity act) {
        _activity = act;

        File file = new File(Environment.getExternalStorageDirectory() + "/tmpVideos/");
        if (!file.exists()) {
            file.mkdirs();
        }

        String root = String.valueOf(Environment.getExternalStorageDirectory());
        String fname = UUID.randomUUID().toString();
        // The extension is copied from the input, e.g. clip.mp4 gives .mp4; path needs a dot,
        // since lastIndexOf returns -1 otherwise and substring(-1) throws.
        String extension = path.substring(path.lastIndexOf("."));
        final String outputfile = root + "/tmpVideos/" + fname + extension;

        outpath = outputfile;
        VideoCompress.CompressListener listener;

        if (task != null) {
            try {
                task.cancel(true);
            } catch (Exception ex) {

            }
        }
        listener = new VideoCompress.CompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                Toast.makeText(act, "Done", Toast.LENGTH_SHORT).show();
                try {
                    UnityPlayer.UnitySendMessage("Main Camera", "onCompleteVideoFile", outputfile);
                } catch (Exception ex) {

                }
                act.finish();
            }

            @Override
            public void onFail() {

                try {
                    UnityPlayer.UnitySendMessage("Main Camera", "onCompleteVideoFile", "");
                } catch (Exception ex) {

                }
                act.finish();
            }

            @Override
            public void onProgress(float percent) {
                // Rounds up before the int cast, so 42.3 shows as 43; act must be a videopicker
                // for the cast.
                percent = (float) Math.ceil(percent);

                ((videopicker) act).updateProgress((int) percent);
            }
        };


        // Status 0, 1 and 2 pick the preset; any other value starts no task, so no listener
        // callback arrives.
        if (compressionStatus == 0) {
            task = VideoCompress.compressVideoLow(path, outputfile, listener);
        } else if (compressionStatus == 1) {
            task = VideoCompress.compressVideoMedium(path, outputfile, listener);
        } else if (compressionStatus == 2) {
            task = VideoCompress.compressVideoHigh(path, outputfile, listener);
        }
    }

    /**
     * Ignores url and returns the output path of the last ReduceQuality call, empty before any.
     */
    public static String GetVideoUrl(String url) {
        return outpath;
    }

    public static void Call(Activity act, int status) {
        compressionStatus = status;
        act.startActivity(new Intent(act, videopicker.class));
    }

    public static void DeleteTmpFiles() {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/tmpVideos/");
            File[] files = file.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        } catch (Exception ex) {

        }
    }
}
