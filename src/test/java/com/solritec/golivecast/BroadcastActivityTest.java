/*
 * Robolectric tests of the broadcast console reached from the opening screen. Skip presses the
 * opening screen's skip button to reach the console and reuses one host across calls. Helpers read
 * the open popup from the fragment container and the drawable behind a pad's frame. The tests
 * check five things: the console comes up with its managers; a preview surface destroyed right
 * after it appears leaves no render thread; each toolbar button opens its popup; a pad shows and
 * hides a picture and keeps it across a restart; and a controller key press acts like a pad tap.
 */
package com.solritec.golivecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.fragment.BroadcastSetting;
import com.solritec.golivecast.fragment.CommentSetting;
import com.solritec.golivecast.fragment.MicSetting;
import com.solritec.golivecast.fragment.PadSetting;
import com.solritec.golivecast.fragment.SatelliteSetting;
import com.solritec.golivecast.fragment.liveset.LiveSetFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import standin.GoLivecastController;
import standin.Host;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class BroadcastActivityTest {
    private Host mHost;

    @Before
    public void setUp() {
        StandIns.Install();
    }

    @After
    public void tearDown() {
        // Quits the host a test started, if any.
        if (mHost != null) mHost.Quit();
    }

    /** Without the controller, Skip on the opening screen opens the console. */
    private BroadcastActivity Skip() {
        if (mHost == null) {
            // Unplugs the controller before starting, so the opening screen stays and waits for
            // Skip.
            GoLivecastController.Unplug();
            mHost = OpeningActivityTest.Started();
        }
        mHost.Top().findViewById(R.id.skip_button).performClick();
        // The top activity is read only after the host has run, by which time the console has
        // replaced the opening screen.
        mHost.Run(500);
        return (BroadcastActivity) mHost.Top();
    }

    private Fragment Popup(BroadcastActivity console) {
        return console.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Pad 0 holds a picture from the photo folder, as the photo editor leaves it. */
    private GoLiveMediaItem AssignPicture(BroadcastActivity console) throws Exception {
        // Writes a 64x36 PNG into the photo folder, then assigns it to pad 0 and notifies the
        // console as editing would.
        File file = new File(OpeningActivity.gOpeningActivity.GetPhotomovieDir(), "pad.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GoLiveMediaItem item = console.GetCurrentMediaDataSet().GetMediaItemAtIndex(0);
        item.AssignPicture(Uri.fromFile(file));
        item.CreateThumbnailImage();
        console.OnNotify_DoneMediaSetting(null, item);
        return item;
    }

    private int PadFrame(int index) {
        View pad = PadSetting.gPadSetting.getView().findViewById(
                new int[]{R.id.pad1_view, R.id.pad2_view}[index]).findViewById(R.id.pad_imageView);
        return shadowOf(pad.getBackground()).getCreatedFromResId();
    }

    @Test
    public void skipOpensTheConsole() {
        BroadcastActivity console = Skip();
        // The console registers itself in a static and clears the creating flag once it is set up.
        assertSame(console, BroadcastActivity.gBroadcastActivity);
        assertFalse(BroadcastActivity.gCreating);
        assertNotNull(console.GetOutputManager().GetCurrentService());
        assertNotNull(console.GetLiveSetManager().GetLiveSetArray());
        assertNotNull(console.GetCurrentMediaDataSet());
    }

    @Test
    public void aPreviewSurfaceGoneAtOnceLeavesNoRenderRunning() throws Exception {
        BroadcastActivity console = Skip();
        SurfaceTexture surface = new SurfaceTexture(false);
        // The surface is destroyed immediately after being offered at 1280x720.
        console.onSurfaceTextureAvailable(surface, 1280, 720);
        console.onSurfaceTextureDestroyed(surface);
        // Half a second gives any late render work time to start before the checks.
        Thread.sleep(500);
        // Its render thread was stopped, or waited for, with the surface, and set up nothing after.
        assertNull(OpeningActivity.gMoviePicturePlayer);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Videopipeline")));
    }

    @Test
    public void eachButtonOpensItsPopup() {
        BroadcastActivity console = Skip();
        // Buttons and expected popup classes are paired by index.
        int[] buttons = {R.id.broadcast_button, R.id.pad_button, R.id.satellite_button,
                R.id.comment_button, R.id.mic_button, R.id.liveset_button};
        Class<?>[] popups = {BroadcastSetting.class, PadSetting.class, SatelliteSetting.class,
                CommentSetting.class, MicSetting.class, LiveSetFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            console.findViewById(buttons[i]).performClick();
            mHost.Run(50);
            assertTrue(popups[i].isInstance(Popup(console)));
            assertTrue(Popup(console).isVisible());
        }
        // ShowSetting with 0 and null closes the popup, leaving the container empty.
        console.ShowSetting(0, null);
        mHost.Run(50);
        assertNull(Popup(console));

        console.findViewById(R.id.termofuse_button).performClick();
        mHost.Run(50);
        // The terms of use screen must be opened with OpenMode 2; the default of 1 would show up
        // if the extra were missing.
        assertEquals(2, mHost.Top().getIntent().getIntExtra("OpenMode", 1));
    }

    @Test
    public void padShowsAndHidesAndSurvivesARestart() throws Exception {
        BroadcastActivity console = Skip();
        GoLiveMediaItem item = AssignPicture(console);
        mHost.Run(50);

        // Showing pad 0 sets the item shown and its frame to the selected border; hiding it
        // switches both back.
        console.ExecPadFunctionAtIndex(0, true);
        assertTrue(item.isShown());
        assertEquals(R.drawable.paditem_selectedborder, PadFrame(0));
        console.ExecPadFunctionAtIndex(0, false);
        assertFalse(item.isShown());
        assertEquals(R.drawable.paditem_defaultborder, PadFrame(0));

        // Backing out and skipping again builds a new console, which must come back with the same
        // picture in pad 0.
        mHost.Back();
        mHost.Run(100);
        console = Skip();
        GoLiveMediaItem loaded = console.GetCurrentMediaDataSet().GetMediaItemAtIndex(0);
        assertEquals(GoLiveMediaItem.GoLiveMediaType_Picture, loaded.GetMediaType());
        assertEquals(item.GetMediaUri(), loaded.GetMediaUri());
    }

    @Test
    public void controllerKeyDoesWhatAPadTapDoes() throws Exception {
        // With the controller plugged in, the opening screen goes on to the console by itself.
        mHost = OpeningActivityTest.Started();
        BroadcastActivity console = (BroadcastActivity) mHost.Top();
        GoLiveMediaItem item = AssignPicture(console);
        mHost.Run(50);

        // Button 0 of the controller should show the item, light LED 0 and select the pad's frame.
        GoLivecastController.gController.PressButton(0);
        mHost.Run(50);
        assertTrue(item.isShown());
        assertTrue(GoLivecastController.gController.mLED[0]);
        assertEquals(R.drawable.paditem_selectedborder, PadFrame(0));
        // Tapping the pad's image then hides the item and turns the LED off.
        PadSetting.gPadSetting.getView().findViewById(R.id.pad1_view).findViewById(R.id.pad_imageView).performClick();
        assertFalse(item.isShown());
        assertFalse(GoLivecastController.gController.mLED[0]);
    }
}
