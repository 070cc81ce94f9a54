package com.solritec.golivecast.videopipeline;

/**
 * Called on the render thread each frame after the preview swap; isLandscape is true when the
 * surface is wider than tall.
 */
public interface IGLRenderCallback {
    void onExtDraw(boolean isLandscape);
}
