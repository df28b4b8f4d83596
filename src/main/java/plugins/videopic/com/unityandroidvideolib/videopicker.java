/*
 * Hosts one pick-and-compress run: it shows a progress layout, opens the video chooser, hands the
 * chosen file's path to VideoHelper and shows progress until the compression listener finishes it.
 */
package plugins.videopic.com.unityandroidvideolib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.Toast;

public class videopicker extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first so the progress bar that updateProgress looks up exists when
        // compression starts.
        setContentView(R.layout.progressdialog);
        VideoHelper.PickVideo(videopicker.this);
    }


    void updateProgress(int percent) {
        ProgressBar progressBar = findViewById(R.id.view3);
        progressBar.setProgress(percent);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode,
                                 Intent data) {
        // A cancelled pick just closes the activity.
        if (resultCode == RESULT_OK) {
            // 111 matches the request code used in VideoHelper.PickVideo.
            if (reqCode == 111) {

                String path = ImageFilePath.getPath(this, data.getData());

                // VideoHelper.path must be set before ReduceQuality, which reads it for the input
                // and its extension.
                VideoHelper.path = path;
                VideoHelper.ReduceQuality(this);

                Toast.makeText(this, path, Toast.LENGTH_LONG).show();

            }
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (VideoHelper.task != null) {
            try {
                VideoHelper.task.cancel(true);
            } catch (Exception ex) {

            }
        }
        // Lets go of this activity, which the task's listener holds.
        VideoHelper.task = null;
        VideoHelper._activity = null;
    }
}
