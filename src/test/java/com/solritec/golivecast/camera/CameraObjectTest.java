/*
 * Checks that a CameraObject opens a camera on a Robolectric activity, reports the open through
 * OnOpenedCamera, and takes the requested 1280x720 as its preview size. Its background thread is
 * started and its callback set before openCamera. Afterwards the thread is stopped and the camera
 * closed and released.
 */
package com.solritec.golivecast.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class CameraObjectTest {
    @Before
    public void setUp() {
        StandIns.Install();
    }

    @Test
    public void opensChosenCameraAndCallsBack() throws Exception {
        final CountDownLatch opened = new CountDownLatch(1);
        CameraObject.gFrontCamera = true;
        CameraObject camera = new CameraObject(0);
        camera.startBackgroundThread();
        camera.SetCallback(new ICameraObjectCallback() {
            public void OnOpenedCamera() { opened.countDown(); }
            public void SetCameraSatus(Integer index, int incell_type) { }
        });
        // The callback is already set here, so the open event has a receiver whenever it arrives.
        camera.openCamera(Robolectric.setupActivity(Activity.class), 1280, 720);

        // The open is reported asynchronously, so the test waits up to 5 s on the latch instead of
        // checking at once.
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertEquals(new Size(1280, 720), camera.GetPreviewSize());
        camera.stopBackgroundThread();
        camera.closeCamera();
        camera.release();
    }
}
