package com.solritec.golivecast.camera;

/**
 * Events of a CameraObject. Both are called on the camera's background thread.
 */
public interface ICameraObjectCallback {
    void OnOpenedCamera();
    void SetCameraSatus(Integer cameraId, int error);
}
