/*
 * Acts as the Unity host for a manual run: it sets the current activity, loads one image three
 * ways through ImageLoader, and prints each callback and texture. It then starts the video picker
 * through VideoHelper.Call, answers its chooser with a file Uri, and prints the Unity messages
 * logged under "UnityPlayer" along with the compressed file's size. File paths, quality and resize
 * box come from system properties.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garririx.imageloader.ImageLoader;
import com.garririx.imageloader.PluginCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import plugins.videopic.com.unityandroidvideolib.VideoHelper;
import plugins.videopic.com.unityandroidvideolib.videopicker;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, and no more: drives the two plug-ins on the files given as -Dimage, -Dvideo,
 * -Dstatus (0 low, 1 medium, 2 high) and -Dsize (WIDTHxHEIGHT for the resized load), and prints
 * what comes back. The build's own test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;

        ImageLoader loader = new ImageLoader();
        loader.Setup();
        final Map<Integer, String> results = new ConcurrentHashMap<>();
        PluginCallback callback = new PluginCallback() {
            public void OnBitmapSuccess(int uuid) { results.put(uuid, "OnBitmapSuccess"); }
            public void OnBitmapFail(int uuid) { results.put(uuid, "OnBitmapFail"); }
        };
        String image = System.getProperty("image");
        // The size defaults to 64x64 and is split on "x" into width and height strings.
        String[] size = System.getProperty("size", "64x64").split("x");
        loader.CreateBitmap(image, 1, false, false, 0, 0, callback);
        loader.CreateBitmap(image, 2, false, true, 0, 0, callback);
        loader.CreateBitmap(image, 3, true, false, Integer.parseInt(size[0]), Integer.parseInt(size[1]), callback);
        // All three uuids must report before any texture is read, because LoadTexture only has
        // something once a callback has fired.
        waitFor(() -> results.size() == 3);
        // Index 0 is unused, so each uuid indexes its own label.
        String[] forms = {"", "as it is", "flipped", "resized within " + size[0] + "x" + size[1]};
        for (int uuid = 1; uuid <= 3; uuid++) {
            int[] texture = loader.LoadTexture(uuid);
            System.out.println("image " + forms[uuid] + ": " + results.get(uuid) + ", LoadTexture " + Arrays.toString(texture));
            // A failed load returns null from LoadTexture, so only real texture names are deleted.
            if (texture != null) {
                loader.DeleteTexture(texture[2]);
            }
        }
        loader.ClearMemory();

        // Integer.getInteger falls back to 1 when -Dstatus is missing or not a number.
        VideoHelper.Call(unity, Integer.getInteger("status", 1));
        // Call only starts an activity; the picker is built by hand from the Intent it started.
        Intent open = shadowOf(unity).getNextStartedActivity();
        final videopicker picker = Robolectric.buildActivity(videopicker.class, open).setup().get();
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        System.out.println("chooser: " + chooser.getStringExtra(Intent.EXTRA_TITLE));
        File video = new File(System.getProperty("video"));
        // Answers the picker's chooser as if the user had picked the video file.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // Waits up to about sixty seconds, which covers the compression, for the picker to finish
        // itself.
        waitFor(picker::isFinishing);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
        String url = VideoHelper.GetVideoUrl("");
        // Prints the output and source sizes side by side for comparison.
        System.out.println("GetVideoUrl: " + url + " (" + new File(url).length() + " bytes, source " + video.length() + ")");
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
