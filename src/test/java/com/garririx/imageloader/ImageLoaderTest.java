/*
 * Exercises ImageLoader end to end under Robolectric, with Unity's current activity set to a test
 * activity and a 40x30 PNG written to its cache dir. Each test calls CreateBitmap, waits for the
 * PluginCallback to record success or fail by uuid, then checks LoadTexture, DeleteTexture and
 * ClearMemory. Two shadows stand in for GLES20 and GLUtils, so texture names and uploaded bitmaps
 * can be read back without a GL context. Main-looper work only runs when idle() is called, so
 * tests idle before checking anything posted there.
 */
package com.garririx.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives ImageLoader as Unity does, on a 40x30 image: a transparent top third over red. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ImageLoaderTest.TextureShadow.class, ImageLoaderTest.UploadShadow.class})
public class ImageLoaderTest {
    private final ImageLoader loader = new ImageLoader();
    // A concurrent map, because callbacks may arrive from a thread other than the one polling in
    // waitFor.
    private final Map<Integer, String> results = new ConcurrentHashMap<>();
    private final PluginCallback callback = new PluginCallback() {
        public void OnBitmapSuccess(int uuid) { results.put(uuid, "success"); }
        public void OnBitmapFail(int uuid) { results.put(uuid, "fail"); }
    };
    private String path;

    @Before
    public void setUp() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // 400 zero ints, which are transparent, fill rows 0 to 9 of the 40-pixel-wide image, so
        // the top third is transparent and the rest stays red.
        image.setPixels(new int[400], 0, 40, 0, 0, 40, 10);
        File file = new File(UnityPlayer.currentActivity.getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        path = file.getPath();
    }

    @After
    public void tearDown() {
        // Resets the Glide singleton so each test starts with fresh caches and pools.
        Glide.tearDown();
    }

    @Test
    public void setupSetsMemoryCategoryLow() {
        loader.Setup();
        idle();
        // setMemoryCategory returns the category it replaces, so this reads back the one Setup
        // left in place.
        assertEquals(MemoryCategory.LOW, Glide.get(UnityPlayer.currentActivity).setMemoryCategory(MemoryCategory.NORMAL));
    }

    @Test
    public void createBitmapAsItIsAndFlipped() throws Exception {
        // Each load uses its own uuid; flipping swaps which colour is at the top left and which at
        // the bottom left.
        assertArrayEquals(new int[]{40, 30, Color.TRANSPARENT, Color.RED}, load(1, false, false, 0, 0));
        assertArrayEquals(new int[]{40, 30, Color.RED, Color.TRANSPARENT}, load(2, false, true, 0, 0));
    }

    @Test
    public void createBitmapResizedKeepsEachSizeAndFlipApart() throws Exception {
        // With resize on, the asserted sizes stay within the given box, and flipping at the same
        // size still swaps the colours.
        assertArrayEquals(new int[]{20, 14, Color.TRANSPARENT, Color.RED}, load(5, true, false, 20, 20));
        assertArrayEquals(new int[]{10, 6, Color.TRANSPARENT, Color.RED}, load(6, true, false, 10, 10));
        assertArrayEquals(new int[]{10, 6, Color.RED, Color.TRANSPARENT}, load(7, true, true, 10, 10));
        // never enlarged
        assertArrayEquals(new int[]{40, 30, Color.TRANSPARENT, Color.RED}, load(8, true, false, 100, 100));
    }

    @Test
    public void missingFileReportsFail() throws Exception {
        loader.CreateBitmap(path + ".missing", 3, false, false, 0, 0, callback);
        waitFor(() -> results.containsKey(3));
        assertEquals("fail", results.get(3));
        // A failed load leaves nothing behind for LoadTexture to upload.
        assertNull(loader.LoadTexture(3));
    }

    @Test
    public void loadTextureOnceThenDeleteTexture() throws Exception {
        assertNull(loader.LoadTexture(1));
        loader.CreateBitmap(path, 1, false, false, 0, 0, callback);
        waitFor(() -> results.containsKey(1));
        int[] texture = loader.LoadTexture(1);
        // LoadTexture returns {width, height, texture name}, and the name is the last one
        // TextureShadow handed out.
        assertArrayEquals(new int[]{40, 30, TextureShadow.next}, texture);
        // A bitmap can be uploaded only once; a second call for the same uuid returns null.
        assertNull(loader.LoadTexture(1));
        // Once uploaded, the bitmap goes back to Glide, which pools it when memory is cleared.
        loader.ClearMemory();
        idle();
        assertTrue(((LruBitmapPool) Glide.get(UnityPlayer.currentActivity).getBitmapPool()).getCurrentSize() > 0);
        loader.DeleteTexture(texture[2]);
        assertEquals(texture[2], (int) TextureShadow.deleted.get(TextureShadow.deleted.size() - 1));
    }

    @Test
    public void cancelledLoadReportsNothing() throws Exception {
        loader.CreateBitmap(path, 4, false, false, 0, 0, callback);
        loader.CancelLoading(4);
        loader.CreateBitmap(path, 9, false, false, 0, 0, callback);
        // Waiting for uuid 9 and then idling gives any late callback for the cancelled uuid 4 time
        // to land before the null checks.
        waitFor(() -> results.containsKey(9));
        idle();
        assertNull(results.get(4));
        assertNull(loader.LoadTexture(4));
    }

    @Test
    public void clearMemoryEmptiesGlidesCaches() {
        LruBitmapPool pool = (LruBitmapPool) Glide.get(UnityPlayer.currentActivity).getBitmapPool();
        // The bitmap is put into the pool directly, so there is something for ClearMemory to
        // remove.
        pool.put(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertTrue(pool.getCurrentSize() > 0);
        loader.ClearMemory();
        idle();
        assertEquals(0, pool.getCurrentSize());
    }

    /** Returns {width, height, top-left colour, bottom-left colour} of the uploaded texture. */
    private int[] load(int uuid, boolean resize, boolean flipY, int width, int height) throws Exception {
        loader.CreateBitmap(path, uuid, resize, flipY, width, height, callback);
        waitFor(() -> results.containsKey(uuid));
        assertEquals("success", results.get(uuid));
        int[] texture = loader.LoadTexture(uuid);
        Bitmap uploaded = UploadShadow.uploaded;
        // Pixel (0, height - 1) is the bottom-left corner of the bitmap that reached texImage2D.
        return new int[]{texture[0], texture[1], uploaded.getPixel(0, 0), uploaded.getPixel(0, texture[1] - 1)};
    }

    private static void idle() {
        // Runs the tasks queued on Robolectric's main looper, which does not run them by itself.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 1000 rounds of 10 ms, about ten seconds, then returns without failing,
        // so the caller's assertions report a timeout. It is public because VideoHelperTest reuses
        // it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    /** Hands out texture names and records the deleted ones. */
    @Implements(GLES20.class)
    public static class TextureShadow {
        /**
         * Static and never reset, so names keep rising across tests; the first name is 1.
         */
        static int next;
        static final List<Integer> deleted = new ArrayList<>();

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            // Only the slot at offset is filled, whatever n is.
            textures[offset] = ++next;
        }

        @Implementation
        protected static void glDeleteTextures(int n, int[] textures, int offset) {
            deleted.add(textures[offset]);
        }
    }

    /** Keeps the last bitmap uploaded as a texture. */
    @Implements(GLUtils.class)
    public static class UploadShadow {
        /**
         * Only a reference is kept, and load reads its pixels after the upload.
         */
        static Bitmap uploaded;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            uploaded = bitmap;
        }
    }
}
