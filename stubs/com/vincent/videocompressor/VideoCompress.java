package com.vincent.videocompressor;

import android.os.AsyncTask;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.LanczosResampler;
import org.jcodec.scale.Transform;

import java.io.File;

/**
 * Stand-in for the VideoCompressor library, which no registry reached here serves. It re-encodes
 * the video track with JCodec at a smaller frame size (low a quarter, medium a half, high three
 * quarters of each side) and the source's frame rate. The audio track is dropped.
 */
public class VideoCompress {
    public static VideoCompressTask compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        return start(srcPath, destPath, listener, 0.25f);
    }

    public static VideoCompressTask compressVideoMedium(String srcPath, String destPath, CompressListener listener) {
        return start(srcPath, destPath, listener, 0.5f);
    }

    public static VideoCompressTask compressVideoHigh(String srcPath, String destPath, CompressListener listener) {
        return start(srcPath, destPath, listener, 0.75f);
    }

    private static VideoCompressTask start(String srcPath, String destPath, CompressListener listener, float scale) {
        VideoCompressTask task = new VideoCompressTask(srcPath, destPath, listener, scale);
        task.execute();
        return task;
    }

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /**
     * Works off the UI thread and calls the listener on the main thread. A cancelled task calls
     * neither onSuccess nor onFail.
     */
    public static class VideoCompressTask extends AsyncTask<Void, Float, Boolean> {
        private final String srcPath;
        private final String destPath;
        private final CompressListener listener;
        private final float scale;

        VideoCompressTask(String srcPath, String destPath, CompressListener listener, float scale) {
            this.srcPath = srcPath;
            this.destPath = destPath;
            this.listener = listener;
            this.scale = scale;
        }

        @Override
        protected void onPreExecute() {
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(srcPath)));
                DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
                int frames = meta.getTotalFrames();
                int fps = Math.max(1, Math.round((float) (frames / meta.getTotalDuration())));
                SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(destPath), fps);
                Picture frame;
                Picture small = null;
                Picture rgb = null;
                LanczosResampler resampler = null;
                Transform toRgb = null;
                for (int i = 1; !isCancelled() && (frame = grab.getNativeFrame()) != null; i++) {
                    // Decoded frames are padded to whole blocks: crop them back to the picture.
                    frame = frame.cropped();
                    if (resampler == null) {
                        // Every frame has the first one's size and colour space, so the filter,
                        // the colour transform and the pictures they fill are set up once.
                        Size to = new Size(even(frame.getWidth() * scale), even(frame.getHeight() * scale));
                        resampler = new LanczosResampler(frame.getSize(), to);
                        small = Picture.create(to.getWidth(), to.getHeight(), frame.getColor());
                        rgb = Picture.create(to.getWidth(), to.getHeight(), ColorSpace.RGB);
                        toRgb = ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB);
                    }
                    resampler.resample(frame, small);
                    toRgb.transform(small, rgb);
                    encoder.encodeNativeFrame(rgb);
                    publishProgress(100f * i / frames);
                }
                encoder.finish();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        private static int even(float side) {
            return Math.max(2, (int) side & ~1);
        }

        @Override
        protected void onProgressUpdate(Float... percent) {
            listener.onProgress(percent[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
    }
}
