/*
 * Sets up EGL once in the constructor: the default display, one RGBA8888 GLES 2 config and a
 * context, which can share objects with another. The package-level helpers then create, bind,
 * swap, time-stamp, query and destroy window surfaces on that display and context. release unbinds
 * and terminates everything, so surfaces are released through releaseSurface while the display is
 * still initialized.
 */
package sg.quavatra.tl_gleslibrary;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * Holds one EGL display, config and GLES 2 context. Flag 1 asks for a config that can render into
 * a MediaCodec input surface (EGL_RECORDABLE_ANDROID).
 */
public class TL_EglCore {
    public static final int FLAG_RECORDABLE = 1;
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    protected EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    protected EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    protected EGLConfig mEGLConfig;

    public TL_EglCore(EGLContext sharedContext, int flags) {
        // A null shared context means the new context shares nothing.
        if (sharedContext == null)
            sharedContext = EGL14.EGL_NO_CONTEXT;

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor versions are written into slots 0 and 1 of the same array.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
            throw new RuntimeException("eglInitialize failed");

        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                ((flags & FLAG_RECORDABLE) != 0) ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        // Only one config is requested, so the first match is the one used.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0))
            throw new RuntimeException("eglChooseConfig failed");
        mEGLConfig = configs[0];

        // Client version 2 matches the GLES 2 renderable type asked for in the config.
        int[] contextAttrib = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, contextAttrib, 0);
        if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
    }

    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding the current context first lets the destroy take effect at once rather than
            // waiting until it is no longer current.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Resetting to no display makes a second release skip all the EGL calls.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLConfig = null;
    }

    EGLSurface createWindowSurface(Object surface) {
        int[] surfaceAttribs = { EGL14.EGL_NONE };
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        return eglSurface;
    }

    /**
     * Returns 0 on success, else the EGL error code.
     */
    int makeCurrent(EGLSurface eglSurface) {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
            int err = EGL14.eglGetError();
            // -1 covers a failed bind with no recorded error, so 0 always means success.
            return (err != EGL14.EGL_SUCCESS) ? err : -1;
        }
        return 0;
    }

    boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
    }

    void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        // The time in nanoseconds is attached to the frame the next swap sends, which is how
        // encoder surfaces get their timestamps.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs);
    }

    int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(mEGLDisplay, eglSurface, what, value, 0);
        // A failed query leaves the value at 0.
        return value[0];
    }

    void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
    }
}
