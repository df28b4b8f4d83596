/*
 * Checks the video flow that Unity starts with VideoHelper.Call. The picker activity opens a
 * chooser, the chosen Uri is resolved by ImageFilePath, compression runs as an AsyncTask, and the
 * result path goes to Unity through UnitySendMessage, which is read back from the "UnityPlayer"
 * log tag. EchoProvider lets content Uris resolve to any chosen path, and the pick helper replays
 * the chooser result with the Uri under test.
 */
package plugins.videopic.com.unityandroidvideolib;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.garririx.imageloader.ImageLoaderTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the pick-and-compress job as Unity starts it, with VideoHelper.Call. */
@RunWith(RobolectricTestRunner.class)
public class VideoHelperTest {
    private Activity unity;

    @Before
    public void setUp() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Registered under "media" as well, so the MediaStore Uri built for media documents is
        // answered by EchoProvider.
        Robolectric.setupContentProvider(EchoProvider.class, "test.videos");
        Robolectric.setupContentProvider(EchoProvider.class, "media");
    }

    @Test
    public void pickedVideoIsCompressedAndSentToUnity() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(clip, 10);
        for (int i = 0; i < 10; i++) {
            Picture frame = Picture.create(64, 48, ColorSpace.RGB);
            // Ten 64x48 frames, each filled with one byte value (0, 20, ... 180), make a short
            // clip at 10 fps.
            Arrays.fill(frame.getPlaneData(0), (byte) (i * 20));
            encoder.encodeNativeFrame(frame);
        }
        encoder.finish();

        // Uri.encode also escapes '/', so the whole path is a single segment that EchoProvider
        // returns decoded as the _data value.
        videopicker picker = pick(1, Uri.parse("content://test.videos/" + Uri.encode(clip.getPath()))).get();
        waitFor(picker::isFinishing);

        String output = VideoHelper.GetVideoUrl("");
        assertEquals("Main Camera.onCompleteVideoFile(" + output + ")", lastMessage());
        assertTrue(output.startsWith(Environment.getExternalStorageDirectory() + "/tmpVideos/") && output.endsWith(".mp4"));
        Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(output))).getNativeFrame().cropped();
        // A width of 32 is half the 64-pixel source.
        assertEquals(32, frame.getWidth());
        assertEquals(100, ((ProgressBar) picker.findViewById(R.id.view3)).getProgress());
        assertTrue(ShadowToast.showedToast("Done"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void sourceThatIsNotAVideoSendsEmptyPath() throws Exception {
        // A zero-length file is not a readable video, so Unity receives an empty path.
        videopicker picker = pick(0, emptyFile()).get();
        waitFor(picker::isFinishing);
        assertEquals("Main Camera.onCompleteVideoFile()", lastMessage());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void leavingTheScreenCancelsCompression() throws Exception {
        ActivityController<videopicker> controller = pick(2, emptyFile());
        // The task is captured before destroy, so its status can still be checked after the
        // activity is gone.
        AsyncTask<?, ?, ?> task = VideoHelper.task;
        controller.pause().stop().destroy();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        // A cancelled task reports neither success nor failure, so nothing is sent to Unity.
        assertNull(lastMessage());
    }

    @Test
    public void cancelledPickClosesTheScreen() {
        ActivityController<videopicker> controller = Robolectric.buildActivity(videopicker.class).setup();
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // A cancelled chooser returns null data; the picker must close without sending anything.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        assertNull(lastMessage());
    }

    @Test
    public void deleteTmpFilesEmptiesTmpVideos() throws Exception {
        File tmp = new File(Environment.getExternalStorageDirectory(), "tmpVideos");
        tmp.mkdirs();
        new File(tmp, "a.mp4").createNewFile();
        VideoHelper.DeleteTmpFiles();
        assertEquals(0, tmp.list().length);
    }

    @Test
    public void getPathFollowsEachKindOfUri() {
        assertEquals("/sdcard/a.mp4", ImageFilePath.getPath(unity, Uri.parse("file:///sdcard/a.mp4")));
        assertEquals(Environment.getExternalStorageDirectory() + "/Movies/a.mp4", ImageFilePath.getPath(unity,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Movies/a.mp4")));
        // "7" is what EchoProvider, registered for the "media" authority, returns for MediaStore
        // video row 7.
        assertEquals("7", ImageFilePath.getPath(unity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:7")));
        // The "none" segment makes EchoProvider return no row, so getPath gives null.
        assertNull(ImageFilePath.getPath(unity, Uri.parse("content://test.videos/none")));
    }

    /** Opens videopicker the way Call does, and answers its chooser with the given Uri. */
    private ActivityController<videopicker> pick(int status, Uri picked) {
        VideoHelper.Call(unity, status);
        ActivityController<videopicker> controller =
                Robolectric.buildActivity(videopicker.class, shadowOf(unity).getNextStartedActivity()).setup();
        videopicker picker = controller.get();
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        // The chooser result must come back under request code 111 for the picker to handle it.
        assertEquals(111, chooser.requestCode);
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return controller;
    }

    private static Uri emptyFile() throws Exception {
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.mp4");
        empty.createNewFile();
        return Uri.fromFile(empty);
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        // Returns null when no message has been logged.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).msg;
    }

    /** Serves one row whose _data column is the Uri's last path segment, none for "none". */
    public static class EchoProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            // The "none" segment yields an empty cursor with only the _data column.
            if (!"none".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{uri.getLastPathSegment()});
            }
            return cursor;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
