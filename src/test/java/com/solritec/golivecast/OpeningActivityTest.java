/*
 * Drives the first-run flow through Host, where a new Host opens the terms screen. Started reads
 * the terms to the end, agrees, answers the permission request and leaves the opening screen on
 * top. Each test keeps its Host in mHost so tearDown can quit it. Each one checks a single outcome
 * of that flow: the saved agreement and enabled buttons, the camera choice, declining, refused
 * permissions, the manual, or screen capture.
 */
package com.solritec.golivecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.midi.MidiManager;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.camera.CameraObject;
import com.solritec.golivecast.dialog.ErrorDialog;
import com.solritec.golivecast.videopipeline.GLRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.GoLivecastController;
import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OpeningActivityTest {
    private Host mHost;

    @After
    public void tearDown() {
        mHost.Quit();
    }

    @Before
    public void setUp() {
        // Installed before any Host exists, since every test builds its Host only after setUp.
        StandIns.Install();
        // Without the controller the opening screen waits for Skip.
        GoLivecastController.Unplug();
    }

    /** A fresh install: the terms read to the end and agreed, then every permission granted. */
    static Host Started() {
        return Started(true);
    }

    /**
     * With grant false the permission request is refused, which leaves the opening screen showing
     * the error dialog, as refusedPermissionShowsTheError checks.
     */
    static Host Started(boolean grant) {
        Host host = new Host();
        AppTermOfUseActivity terms = (AppTermOfUseActivity) host.Top();
        ScrollView scroll = terms.findViewById(R.id.scrollViewId);
        // Scrolling to the bottom of the content is what the terms screen waits for before OK
        // counts. A screen tall enough to show all of it enables OK without this, as the h2000dp
        // test checks.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        terms.findViewById(R.id.OkBtnId).performClick();
        // Gives the agreement time to lead to the permission request before it is answered.
        host.Run(100);
        host.AnswerPermissions(grant);
        // The longest wait of the flow, so the opening screen has finished its startup work, such
        // as copying the manual, before the tests look at it.
        host.Run(3000);
        return host;
    }

    @Test
    public void agreedTermsAndPermissionsEnableTheButtons() {
        Host host = mHost = Started();
        OpeningActivity opening = (OpeningActivity) host.Top();
        // The agreement persists as true under AgreeTermsUse in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(opening).getBoolean("AgreeTermsUse", false));
        assertTrue(opening.findViewById(R.id.skip_button).isEnabled());
        assertTrue(opening.findViewById(R.id.manual_button).isEnabled());
        assertTrue(opening.findViewById(R.id.satellite_button).isEnabled());
    }

    @Test
    public void backCameraChosenInTheSettingsOpensInTheNextConsole() {
        Host host = mHost = Started();
        host.Top().findViewById(R.id.camerasetup_button).performClick();
        host.Run(200);
        ListView settings = host.Top().findViewById(android.R.id.list);
        // Clicks the first settings row, which the assert below expects to pick the back camera;
        // Back then returns to the opening screen.
        settings.performItemClick(settings.getChildAt(0), 0, 0);
        host.Back();
        host.Run(200);
        // gFrontCamera is static, so the choice is seen both here and by the console opened next.
        assertFalse(CameraObject.gFrontCamera);

        host.Top().findViewById(R.id.skip_button).performClick();
        host.Run(1000);
        // The back camera's sensor is turned 90 degrees, the front one's 270.
        assertEquals(90, GLRender.gGLRender.GetCameraObject().GetImageRotation());
    }

    @Test
    public void decliningTheTermsClosesTheApp() {
        // A new Host starts on the terms screen, and Back there is declining.
        Host host = mHost = new Host();
        host.Back();
        host.Run(100);
        // No activity is left afterwards, the terms screen included.
        assertTrue(host.Activities().isEmpty());
    }

    @Test
    public void refusedPermissionShowsTheError() {
        Host host = mHost = Started(false);
        OpeningActivity opening = (OpeningActivity) host.Top();
        boolean shown = false;
        for (Fragment fragment : opening.getSupportFragmentManager().getFragments()) {
            shown |= fragment instanceof ErrorDialog;
        }
        assertTrue(shown);
        assertFalse(opening.findViewById(R.id.manual_button).isEnabled());
        // A MIDI device plugged in meanwhile reaches the device callback.
        MidiManager.DeviceCallback plugged = ReflectionHelpers.getField(opening, "mMIDIDeviceCallback");
        // Null devices are passed, so the test passes only if neither callback throws on them.
        plugged.onDeviceAdded(null);
        plugged.onDeviceRemoved(null);
    }

    /**
     * The h2000dp qualifier gives a screen 2000 dp high, tall enough that the terms need no
     * scrolling, so OK must be enabled as soon as the screen opens.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void termsThatFitTheScreenCanBeAgreedWithoutScrolling() {
        Host host = mHost = new Host();
        host.Run(100);
        assertTrue(host.Top().findViewById(R.id.OkBtnId).isEnabled());
    }

    @Test
    public void manualIsCopiedThenOpened() {
        Host host = mHost = Started();
        OpeningActivity opening = (OpeningActivity) host.Top();
        // Started has already copied the manual into the manual folder as golivecast_eng07.
        assertTrue(new File(opening.GetManualDir(), "golivecast_eng07").exists());

        opening.findViewById(R.id.manual_button).performClick();
        // Robolectric records the started intent instead of launching it.
        Intent view = shadowOf(opening).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed out as a content URI under the app's FileProvider authority, with a
        // path ending in the manual's folder and name.
        assertEquals("com.solritec.golivecast.provider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/Manual/golivecast_eng07"));
    }

    @Test
    public void screenCaptureToggleRecordsToThePublishFolder() {
        Host host = mHost = Started();
        OpeningActivity opening = (OpeningActivity) host.Top();
        ToggleButton toggle = opening.findViewById(R.id.screencapture_button);
        toggle.performClick();
        host.Run(1000);
        assertTrue(toggle.isChecked());
        // Skip is disabled while recording, and stopping enables it again.
        assertFalse(opening.findViewById(R.id.skip_button).isEnabled());

        toggle.performClick();
        host.Run(1000);
        assertFalse(toggle.isChecked());
        assertTrue(opening.findViewById(R.id.skip_button).isEnabled());
        File[] files = opening.GetPublishDir().listFiles();
        // One on/off cycle leaves exactly one file, an .mp4 with data in it.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4") && files[0].length() > 0);
    }
}
