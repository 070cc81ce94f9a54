package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the phone's activity manager and system dialogs, which Robolectric does not run:
 * it starts the app's activities and services as the app asks for them (by the component the
 * manifest names; of several started at once only the top one is created until it finishes), keeps
 * the activity stack, hands a finished activity's result back to the one that asked, gives each
 * TextureView its surface as the window's renderer does, and answers the permission,
 * screen-capture and document-picker dialogs the way a user would.
 */
public class Host {
    private static final long STEP_MS = 50;

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<ShadowActivity.IntentForResult> mRequests = new ArrayList<>();
    /** The activity that started each one on the stack, which gets its result. */
    private final List<Activity> mCallers = new ArrayList<>();
    /** Stacked but not yet created: of several started at once, only the top one runs. */
    private final Set<Activity> mWaiting = new HashSet<>();
    private final Map<String, Service> mServices = new HashMap<>();
    private final Set<ShadowActivity.PermissionsRequest> mAnswered = new HashSet<>();
    private int mStartId;
    private Uri mPicked;

    /** Starts the app the way the launcher does. */
    public Host() {
        Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        Launch(launch, null, null);
        Resume();
        Dispatch();
    }

    public Activity Top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public List<Activity> Activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : mStack) list.add(c.get());
        return list;
    }

    /** Lets the app run for ms milliseconds: its main looper, its threads and what it starts. */
    public void Run(long ms) {
        for (long t = 0; t < ms; t += STEP_MS) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Dispatch();
        }
    }

    /** The user answers the system's permission dialog: every permission asked for, or none. */
    public void AnswerPermissions(boolean grant) {
        for (Activity activity : Activities()) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || !mAnswered.add(request)) continue;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user picks uri in the next document picker that the app opens. */
    public void AnswerPicker(Uri uri) {
        mPicked = uri;
    }

    /** The system ends the app's task: every activity is destroyed, the top one first. */
    public void Quit() {
        boolean top = true;
        while (!mStack.isEmpty()) {
            ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
            if (top) controller.pause().stop();
            controller.destroy();
            top = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user presses Back on the top activity. */
    public void Back() {
        Top().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dispatch();
    }

    private void Dispatch() {
        Activity top = Top();
        if (top == null) return;
        // What top started, in order (Robolectric hands the last first).
        List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) starts.add(0, started);
        boolean launched = false;
        for (ShadowActivity.IntentForResult start : starts) {
            ComponentName component = start.intent.resolveActivity(mContext.getPackageManager());
            if (component != null && component.getPackageName().equals(mContext.getPackageName())) {
                Launch(start.intent, start, top);
                launched = true;
            } else if (IsScreenCaptureIntent(start.intent)) {
                shadowOf(top).receiveResult(start.intent, Activity.RESULT_OK, ScreenCapture.GrantIntent());
            } else if (Intent.ACTION_OPEN_DOCUMENT.equals(start.intent.getAction()) && mPicked != null) {
                // The picker covers the app while the user picks.
                mStack.get(mStack.size() - 1).pause().stop();
                shadowOf(top).receiveResult(start.intent, Activity.RESULT_OK, new Intent().setData(mPicked));
                Resume();
                mPicked = null;
            }
        }
        if (launched) {
            Resume();
            return;
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            StartService(service);
        }
        if (top.isFinishing()) {
            Finish();
        } else {
            ShowTextures(top.getWindow().getDecorView());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The window's renderer gives each laid-out TextureView its SurfaceTexture. */
    private void ShowTextures(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (!texture.isAvailable() && texture.getSurfaceTextureListener() != null && texture.getWidth() > 0) {
                SurfaceTexture surface = new SurfaceTexture(false);
                surface.setDefaultBufferSize(texture.getWidth(), texture.getHeight());
                texture.setSurfaceTexture(surface);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) ShowTextures(group.getChildAt(i));
        }
    }

    private boolean IsScreenCaptureIntent(Intent intent) {
        MediaProjectionManager manager = (MediaProjectionManager) mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent capture = manager.createScreenCaptureIntent();
        return capture.getComponent() != null && capture.getComponent().equals(intent.getComponent());
    }

    @SuppressWarnings("unchecked")
    private void Launch(Intent intent, ShadowActivity.IntentForResult request, Activity caller) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.resolveActivity(mContext.getPackageManager()).getClassName());
            if (!mStack.isEmpty() && !mWaiting.contains(Top())) {
                mStack.get(mStack.size() - 1).pause().stop();
            }
            mRequests.add(request);
            mCallers.add(caller);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            if (caller != null && request.requestCode >= 0) shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            mStack.add(controller);
            mWaiting.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void Finish() {
        ActivityController<? extends Activity> finished = mStack.remove(mStack.size() - 1);
        ShadowActivity.IntentForResult request = mRequests.remove(mRequests.size() - 1);
        Activity caller = mCallers.remove(mCallers.size() - 1);
        finished.pause().stop().destroy();
        if (Top() == null) return;
        if (request != null) {
            ShadowActivity shadow = shadowOf(finished.get());
            shadowOf(caller).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        Resume();
    }

    /** The top activity runs: created now if it waited, else brought back. */
    private void Resume() {
        ActivityController<? extends Activity> controller = mStack.get(mStack.size() - 1);
        if (mWaiting.remove(controller.get())) {
            controller.setup();
        } else {
            controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void StartService(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = mServices.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                mServices.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.onStartCommand(intent, 0, ++mStartId);
    }
}
