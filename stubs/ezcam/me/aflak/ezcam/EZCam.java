// Replacement for the EZCam camera library (not served by any registry): a small camera2 wrapper with the
// members the app calls. open() opens the selected camera and reports onCameraReady once its capture request
// is built; startPreview() streams it into the TextureView as soon as that has a surface.
package me.aflak.ezcam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Wraps the platform camera2 API. setCameraCallback and selectCamera must come before open, which
 * first closes any earlier session and device and keeps the given TextureView. Once the device
 * opens, its callbacks run on a main-looper handler, and there it builds the capture request that
 * setCaptureSetting changes. startPreview then builds the session at once, or waits until the view
 * has a surface. If the device is not open yet, createSession returns and no preview starts.
 * Device errors and disconnects close the device and reach the callback.
 */
public class EZCam {
    private final CameraManager cameraManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private EZCamCallback callback;
    private String selectedCamera;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    private TextureView textureView;

    public EZCam(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setCameraCallback(EZCamCallback callback) {
        this.callback = callback;
    }

    public List<String> getCamerasList() {
        try {
            return Arrays.asList(cameraManager.getCameraIdList());
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
            return Collections.emptyList();
        }
    }

    public void selectCamera(String id) {
        selectedCamera = id;
    }

    @SuppressLint("MissingPermission")
    public void open(int templateType, TextureView textureView) {
        close();
        this.textureView = textureView;
        try {
            cameraManager.openCamera(selectedCamera, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    try {
                        requestBuilder = camera.createCaptureRequest(templateType);
                        callback.onCameraReady();
                    } catch (CameraAccessException e) {
                        callback.onError(e.getMessage());
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    cameraDevice = null;
                    callback.onCameraDisconnected();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                    callback.onError("Camera error " + error);
                }
            }, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    public <T> void setCaptureSetting(CaptureRequest.Key<T> key, T value) {
        if (requestBuilder != null) {
            requestBuilder.set(key, value);
        }
    }

    public void startPreview() {
        if (textureView.isAvailable()) {
            createSession(textureView.getSurfaceTexture());
            return;
        }
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                createSession(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    private void createSession(SurfaceTexture texture) {
        if (cameraDevice == null) {
            return;
        }
        Surface surface = new Surface(texture);
        requestBuilder.addTarget(surface);
        try {
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        session.setRepeatingRequest(requestBuilder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        callback.onError(e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    callback.onError("Could not configure the camera preview");
                }
            }, handler);
        } catch (CameraAccessException e) {
            callback.onError(e.getMessage());
        }
    }

    public void stopPreview() {
        if (captureSession != null) {
            try {
                captureSession.stopRepeating();
            } catch (CameraAccessException e) {
                callback.onError(e.getMessage());
            }
        }
    }

    public void close() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }
}
