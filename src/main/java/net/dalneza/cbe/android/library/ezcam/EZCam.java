/*
 * Runs one camera through camera2: the caller selects an id, opens it against a TextureView, waits
 * for onCameraReady, then starts the preview and takes stills. open starts the background thread,
 * openCamera creates the JPEG ImageReader and opens the device, and createSession configures both
 * output surfaces and builds the preview and still request builders; each step runs from the
 * callback of the step before. The device, session and builders are shared fields filled in that
 * order, so setCaptureSetting, startPreview, stopPreview and takePicture need onCameraReady first.
 * close releases everything and ends the thread, after which open starts a new thread.
 */
package net.dalneza.cbe.android.library.ezcam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Small camera2 wrapper: one camera, a preview on a TextureView and JPEG stills through an
 * ImageReader. Camera events run on a background HandlerThread, so the callback methods are called
 * there. Failures are reported through EZCamCallback.onError instead of being thrown.
 */
public class EZCam {
    private EZCamCallback _callback;
    private CameraManager _cameraManager;
    /**
     * Set together by selectCamera, which must run before open, since openCamera reads both.
     */
    private String _cameraId;
    private CameraCharacteristics _characteristics;
    private CameraDevice _cameraDevice;
    private CameraCaptureSession _captureSession;
    /**
     * Built in createSession's onConfigured and null until onCameraReady has been called.
     */
    private CaptureRequest.Builder _previewBuilder, _stillBuilder;
    private ImageReader _imageReader;
    /**
     * All camera, session and image callbacks run on this thread's looper through _handler; open
     * creates the thread when there is none, and close drops it.
     */
    private HandlerThread _thread;
    private Handler _handler;

    public EZCam(Context context) {
        _cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setCameraCallback(EZCamCallback callback) {
        _callback = callback;
    }

    public List<String> getCamerasList() {
        try {
            // The ids in the order the system lists them; a failure is passed to onError and gives
            // an empty list, so callers can loop over the result without a check.
            return Arrays.asList(_cameraManager.getCameraIdList());
        } catch (Exception ex) {
            notifyError(ex.getMessage());
            return new ArrayList<>();
        }
    }

    public void selectCamera(String id) {
        try {
            _cameraId = id;
            _characteristics = _cameraManager.getCameraCharacteristics(id);
        } catch (Exception ex) {
            notifyError(ex.getMessage());
        }
    }

    public <T> T getCharacteristic(CameraCharacteristics.Key<T> key) {
        // Needs selectCamera first; CameraCharacteristics.get returns null for a key the camera
        // doesn't report.
        return _characteristics.get(key);
    }

    /**
     * Opens the selected camera once the TextureView's surface exists. onCameraReady follows when
     * the capture session is configured; the preview starts only with startPreview.
     */
    public void open(final int templateType, TextureView textureView) {
        // A second open while the thread runs reuses it; only close sets it back to null, so the
        // next open starts a fresh thread.
        if (_thread == null) {
            _thread = new HandlerThread("EZCam");
            _thread.start();
            _handler = new Handler(_thread.getLooper());
        }

        if (textureView.isAvailable()) {
            openCamera(templateType, textureView.getSurfaceTexture());
            return;
        }

        // This replaces any listener the TextureView had, and the camera opens only once the
        // surface has been created.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                openCamera(templateType, texture);
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) { }
            // Returning true lets the TextureView release the SurfaceTexture itself when it is
            // destroyed.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture texture) { }
        });
    }

    private void openCamera(final int templateType, SurfaceTexture texture) {
        try {
            // Stills use the camera's largest JPEG size. The preview keeps the TextureView's own
            // buffer size, which the camera rounds to a supported size.
            Size jpegSize = new Size(640, 480);
            // The 640x480 default is kept only when the camera lists no JPEG output sizes;
            // otherwise the largest size by CompareSizesByArea is chosen.
            StreamConfigurationMap map = _characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null && map.getOutputSizes(ImageFormat.JPEG) != null)
                jpegSize = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new CompareSizesByArea());

            // The reader holds at most two images at once, so each Image handed to onPicture has
            // to be closed before more captures can be acquired.
            _imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            _imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                public void onImageAvailable(ImageReader reader) {
                    // The receiver closes the Image.
                    _callback.onPicture(reader.acquireLatestImage());
                }
            }, _handler);

            // The same Surface goes into the session outputs and the preview request, and a
            // request can only target a surface that the session declared.
            final Surface previewSurface = new Surface(texture);

            // Without the CAMERA permission this call throws SecurityException, which the catch
            // below turns into onError; the state callbacks arrive on _handler.
            _cameraManager.openCamera(_cameraId, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice camera) {
                    _cameraDevice = camera;
                    createSession(templateType, previewSurface);
                }

                // The device is closed and cleared, as when another app takes the camera; the
                // session and reader stay until close.
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    _cameraDevice = null;
                    _callback.onCameraDisconnected();
                }

                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    _cameraDevice = null;
                    // error is camera2's StateCallback error code, passed on as a number in the
                    // message.
                    notifyError("Camera error " + error);
                }
            }, _handler);
        } catch (Exception ex) {
            notifyError(ex.getMessage());
        }
    }

    private void createSession(final int templateType, final Surface previewSurface) {
        try {
            // Both surfaces must be given when the session is created, because preview and still
            // requests can only target surfaces in this list.
            List<Surface> outputs = Arrays.asList(previewSurface, _imageReader.getSurface());
            _cameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        _captureSession = session;

                        // templateType from open, for example CameraDevice.TEMPLATE_PREVIEW, sets
                        // the defaults of the repeating preview; stills always start from
                        // TEMPLATE_STILL_CAPTURE.
                        _previewBuilder = _cameraDevice.createCaptureRequest(templateType);
                        _previewBuilder.addTarget(previewSurface);

                        _stillBuilder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        _stillBuilder.addTarget(_imageReader.getSurface());

                        // Called only after both builders exist, which setCaptureSetting,
                        // startPreview and takePicture rely on.
                        _callback.onCameraReady();
                    } catch (Exception ex) {
                        notifyError(ex.getMessage());
                    }
                }

                public void onConfigureFailed(CameraCaptureSession session) {
                    notifyError("Capture session configuration failed");
                }
            }, _handler);
        } catch (Exception ex) {
            notifyError(ex.getMessage());
        }
    }

    /**
     * Applies to the preview and to the following stills; only valid after onCameraReady. The
     * preview picks it up at the next startPreview.
     */
    public <T> void setCaptureSetting(CaptureRequest.Key<T> key, T value) {
        // Setting both builders keeps preview and stills in step, for example the same
        // CONTROL_AE_MODE.
        _previewBuilder.set(key, value);
        _stillBuilder.set(key, value);
    }

    public void startPreview() {
        try {
            // build takes the builder's settings as they are now, and a new repeating request
            // replaces the running one; that is why later settings need another startPreview.
            _captureSession.setRepeatingRequest(_previewBuilder.build(), null, _handler);
        } catch (Exception ex) {
            notifyError(ex.getMessage());
        }
    }

    public void stopPreview() {
        try {
            // Only the repeating preview stops; the session stays open for takePicture and for a
            // later startPreview.
            _captureSession.stopRepeating();
        } catch (Exception ex) {
            notifyError(ex.getMessage());
        }
    }

    /**
     * One still capture; the JPEG arrives through EZCamCallback.onPicture.
     */
    public void takePicture() {
        try {
            // One request beside the repeating preview; no capture callback is passed, so the only
            // result is the image delivered through the reader's listener.
            _captureSession.capture(_stillBuilder.build(), null, _handler);
        } catch (Exception ex) {
            notifyError(ex.getMessage());
        }
    }

    public void close() {
        // Session, then device, then reader, each checked for null, so close may run before open
        // or twice in a row.
        if (_captureSession != null) _captureSession.close();
        if (_cameraDevice != null) _cameraDevice.close();
        if (_imageReader != null) _imageReader.close();
        // quitSafely lets callbacks that are already queued run before the thread ends.
        if (_thread != null) _thread.quitSafely();

        _captureSession = null;
        _cameraDevice = null;
        _imageReader = null;
        _thread = null;
        _handler = null;
    }

    private void notifyError(String message) {
        // Errors raised before setCameraCallback has been called are dropped.
        if (_callback != null) _callback.onError(message);
    }
}
