/*
 * Loads image files through Glide into bitmaps, then uploads them as OpenGL ES textures on
 * request. CreateBitmap registers a target under the caller's uuid and starts an asynchronous
 * load, optionally resized or flipped. When the bitmap arrives it is stored and the callback is
 * told. LoadTexture(uuid) then takes the bitmap out, uploads it into a new texture and releases
 * the Glide request. The texture stays allocated until DeleteTexture, and CancelLoading drops a
 * pending load so that its result is ignored.
 */
package com.garririx.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {
    private String logTag = "ImageLoader";
    /**
     * Finished bitmaps waiting for LoadTexture, keyed by uuid; both maps are written from Glide
     * callbacks and from the public methods.
     */
    private ConcurrentHashMap<Integer, Bitmap> bitmaps = new ConcurrentHashMap<Integer, Bitmap>();
    /**
     * A uuid is here from CreateBitmap until LoadTexture takes its bitmap, CancelLoading or a
     * failed load.
     */
    private ConcurrentHashMap<Integer, SimpleTarget<Bitmap>> bitmapTargets = new ConcurrentHashMap<Integer, SimpleTarget<Bitmap>>();
    private final BitmapFactory.Options unScaledOptions = new BitmapFactory.Options();
    /**
     * One shared instance is enough because all FlipTransformation instances compare equal.
     */
    private final FlipTransformation flipTransformation = new FlipTransformation();

    public ImageLoader() {
        unScaledOptions.inScaled = false;
    }

    /**
     * Runs on the UI thread; the LOW category shrinks Glide's memory cache and bitmap pool.
     */
    public void Setup() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.get(UnityPlayer.currentActivity.getApplicationContext()).setMemoryCategory(MemoryCategory.LOW);
            }
        });
    }

    /**
     * Glide's clearMemory is posted to the UI thread, while gc is requested from the calling
     * thread and may run before the clear does.
     */
    public void ClearMemory() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide.get(UnityPlayer.currentActivity.getApplicationContext()).clearMemory();
            }
        });

        // GCの実施を勧めておく
        Runtime.getRuntime().gc();
    }

    /**
     * Returns null when no bitmap is stored for uuid or GL setup fails, otherwise {width, height,
     * textureHandle}; the GL calls need a current context on the calling thread.
     */
    public int[] LoadTexture(int uuid) {
        Bitmap bitmap = null;

        if (bitmaps.containsKey(uuid)) {
            bitmap = bitmaps.get(uuid);
            // Removing the entry means a second call for the same uuid returns null.
            bitmaps.remove(uuid);
        }

        if (bitmap == null) {
            return null;
        }

        int[] textureHandles = new int[1];
        GLES20.glGenTextures(1, textureHandles, 0);
        int textureHandle = textureHandles[0];

        // An error right after generating the name is treated as having no usable GL context, so
        // the name is freed.
        if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            Log.e(logTag, "Couldn't Open GL Thread");
            GLES20.glDeleteTextures(1, new int[]{textureHandle}, 0);
            return null;
        }

        // Zero is never a valid texture name.
        if (textureHandles[0] == 0) {
            Log.e(logTag, "textureHandle is empty");
            GLES20.glDeleteTextures(1, new int[]{textureHandle}, 0);
            return null;
        }

        // turn on texture unit 0
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // bind to the texture in OpenGL
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);

        // set filtering
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // set wrapping
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Load the bitmap into the bound texture
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // tell OpenGL done with texture calls
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        // The bitmap is uploaded: release its request so that Glide can cache and reuse it.
        CancelLoading(uuid);

        return new int[]{bitmap.getWidth(), bitmap.getHeight(), textureHandle};
    }

    public void DeleteTexture(int textureHandle) {
        GLES20.glDeleteTextures(1, new int[]{textureHandle}, 0);
    }

    /**
     * Clearing the target cancels a pending load or releases a delivered bitmap. Removing the uuid
     * makes any later result for it be ignored. A bitmap already stored in bitmaps is left there.
     */
    public void CancelLoading(int uuid) {
        if (bitmapTargets.containsKey(uuid)) {
            SimpleTarget<Bitmap> target = bitmapTargets.get(uuid);
            Glide.with(UnityPlayer.currentActivity.getApplicationContext()).clear(target);
            bitmapTargets.remove(uuid);
        }
    }

    /**
     * width and height are used only when resize is true; they are upper bounds, not an exact
     * size.
     */
    public void CreateBitmap(final String path, final int uuid, boolean resize, boolean flipY, int width, int height, final PluginCallback callback) {
        File file = new File(path);

        final SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (resource != null) {
                    // The uuid is gone after CancelLoading, so a late result is dropped and no
                    // callback fires.
                    if (!bitmapTargets.containsKey(uuid)) {
                        return;
                    }

                    // If a bitmap is already stored for this uuid it is kept, but the success
                    // callback still fires.
                    if (!bitmaps.containsKey(uuid)) {
                        bitmaps.put(uuid, resource);
                    }

                    if (callback != null) {
                        callback.OnBitmapSuccess(uuid);
                    }
                }
                else {
                    if (bitmapTargets.containsKey(uuid)) {
                        bitmapTargets.remove(uuid);
                    }

                    if (callback != null) {
                        callback.OnBitmapFail(uuid);
                    }
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // A failed load takes the same path as a null resource: the target is unregistered
                // and OnBitmapFail is called.
                onResourceReady(null, null);
            }
        };

        // The target is registered before the load starts because onResourceReady drops any result
        // whose uuid is not registered.
        bitmapTargets.put(uuid, target);

        if (resize) {
            // リサイズする
            ResizeTransformation resizeTransformation = new ResizeTransformation(width, height, flipY);

            // DiskCacheStrategy.ALL keeps both the source and the transformed bitmap on disk,
            // keyed by the transformation's settings.
            Glide.with(UnityPlayer.currentActivity.getApplicationContext())
                    .asBitmap()
                    .load(file)
                    .transform(resizeTransformation)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(false)
                    .into(target);
        }
        else {
            // 画像はそのまま

            if (flipY) {
                // 上下反転する
                Glide.with(UnityPlayer.currentActivity.getApplicationContext())
                        .asBitmap()
                        .load(file)
                        .transform(flipTransformation)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .into(target);
            }
            else {
                // なにもしない
                Glide.with(UnityPlayer.currentActivity.getApplicationContext())
                        .asBitmap()
                        .load(file)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .into(target);
            }
        }
    }
}
