/*
 * Install registers a back camera "0" (sensor at 90) and a front camera "1" (at 270) with
 * Robolectric's shadow CameraManager; AddCamera gives each a stream map listing every SIZES entry
 * in both PRIVATE and YUV_420_888, and flash only when facing back.
 */
package standin;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * Stand-in for the phone's cameras (a device): a back camera "0" and a front camera "1" on
 * Robolectric's CameraManager, each with a sensor turned as a phone's and the preview sizes a
 * phone offers.
 */
public class StandInCamera {
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};

    public static void Install() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager shadow = Shadow.extract(manager);
        AddCamera(shadow, "0", CameraCharacteristics.LENS_FACING_BACK, 90);
        AddCamera(shadow, "1", CameraCharacteristics.LENS_FACING_FRONT, 270);
    }

    private static void AddCamera(ShadowCameraManager manager, String id, int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(c);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraCharacteristics.LENS_FACING_BACK);
        StreamConfiguration[] configs = new StreamConfiguration[SIZES.length * 2];
        StreamConfigurationDuration[] durations = new StreamConfigurationDuration[SIZES.length * 2];
        for (int i = 0; i < SIZES.length; i++) {
            int w = SIZES[i][0], h = SIZES[i][1];
            configs[i * 2] = new StreamConfiguration(ImageFormat.PRIVATE, w, h, false);
            configs[i * 2 + 1] = new StreamConfiguration(ImageFormat.YUV_420_888, w, h, false);
            durations[i * 2] = new StreamConfigurationDuration(ImageFormat.PRIVATE, w, h, 33333333L);
            durations[i * 2 + 1] = new StreamConfigurationDuration(ImageFormat.YUV_420_888, w, h, 33333333L);
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                configs, durations, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false));
        manager.addCamera(id, c);
    }
}
