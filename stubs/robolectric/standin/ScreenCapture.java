package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;

/**
 * Stand-in for the system's screen-capture consent: the user tapped "Start now". Robolectric has
 * no projection service, so the grant carries a projection token of its own, which
 * MediaProjectionManager.getMediaProjection turns into a MediaProjection whose virtual display
 * Robolectric's display manager creates.
 */
public class ScreenCapture {
    public static Intent GrantIntent() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection().asBinder());
        return data;
    }

    private static class Projection extends IMediaProjection.Stub {
        private int mTaskId = -1;
        private ActivityOptions.LaunchCookie mLaunchCookie;

        public void start(IMediaProjectionCallback callback) {}
        public void stop() {}
        public boolean canProjectAudio() { return false; }
        public boolean canProjectVideo() { return true; }
        public boolean canProjectSecureVideo() { return false; }
        public int applyVirtualDisplayFlags(int flags) { return flags; }
        public void registerCallback(IMediaProjectionCallback callback) {}
        public void unregisterCallback(IMediaProjectionCallback callback) {}
        public ActivityOptions.LaunchCookie getLaunchCookie() { return mLaunchCookie; }
        public int getTaskId() { return mTaskId; }
        public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { mLaunchCookie = cookie; }
        public void setTaskId(int taskId) { mTaskId = taskId; }
        public boolean isValid() { return true; }
        public void notifyVirtualDisplayCreated(int displayId) {}
    }
}
