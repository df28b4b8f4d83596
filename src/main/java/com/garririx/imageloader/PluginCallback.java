package com.garririx.imageloader;

/**
 * Receives CreateBitmap's outcome for each load, identified by its uuid.
 */
public interface PluginCallback {
    void OnBitmapSuccess(int uuid);
    void OnBitmapFail(int uuid);
}
