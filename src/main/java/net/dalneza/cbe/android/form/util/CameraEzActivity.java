/*
 * Takes one photo with the device camera and hands it back to the calling activity as JPEG bytes.
 * onCreate builds the views and sets up EZCam, but the camera opens only after the CAMERA
 * permission is granted; EZCam then calls onCameraReady, which applies capture settings and starts
 * the preview. The take button triggers a capture that arrives in onPicture and is kept as a
 * rotated, resized bitmap in _imageCaptured. OK stores it and returns its id, Retake drops it, and
 * the close button finishes without setting a result.
 */
package net.dalneza.cbe.android.form.util;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Range;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.ByteArrayOutputStream;
import java.util.List;

import net.dalneza.cbe.android.R;
import net.dalneza.cbe.android.library.ezcam.EZCam;
import net.dalneza.cbe.android.library.ezcam.EZCamCallback;
import net.dalneza.cbe.android.manager.db.IntentDataManager;
import net.dalneza.cbe.android.util.ErrorHandler;
import net.dalneza.cbe.android.util.ImageUtil;

public class CameraEzActivity extends AppCompatActivity implements EZCamCallback {
    private EZCam _cam;
    private TextureView _textureView;
    private ImageView _btTakePicture, _btCloseCamera, _btOkPicture, _btCancelPicture;

    /**
     * Last processed photo: it is null until onPicture succeeds and again after Retake, and OK
     * uses this to tell whether there is anything to return.
     */
    private Bitmap _imageCaptured = null;

    private final String TAG = "CAM";
    /**
     * JPEG quality (0 to 100) used when OK compresses the photo, and the target height in pixels
     * passed to resizeBitmapHeight in onPicture.
     */
    final int IMAGE_QUALITY = 70;
    final int IMAGE_HEIGHT = 1000;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like Back, so onDestroy still closes the camera on this
        // path.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while building the views or setting up the camera is reported through
        // ErrorHandler instead of crashing the activity. This includes initCamera failing on a
        // device with fewer than two cameras.
        try {
            initComponent();
            initCamera();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "CameraEzActivity_onCreate", ex.getMessage(), ex);
        }
    }

    /**
     * Back leaves without the close or OK button, so the camera is closed here as well. close
     * does nothing more when a button has already closed it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_cam != null) _cam.close();
    }

    private void initComponent() {
        setContentView(R.layout.activity_camera_ez);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _textureView = (TextureView)findViewById(R.id.textureView);

        _btOkPicture = findViewById(R.id.btOkPicture);
        // OK and Retake start hidden; the take button swaps them in and Retake swaps them back.
        _btOkPicture.setVisibility(View.GONE);
        _btOkPicture.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                btOkPictureClicked();
            }
        }));

        _btCancelPicture = findViewById(R.id.btCancelPicture);
        _btCancelPicture.setVisibility(View.GONE);
        _btCancelPicture.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Retake restarts the preview that onPicture stopped. The old picture is dropped,
                // so OK cannot return it before the next onPicture.
                _imageCaptured = null;
                _cam.startPreview();
                _btTakePicture.setVisibility(View.VISIBLE);
                _btOkPicture.setVisibility(View.GONE);
                _btCancelPicture.setVisibility(View.GONE);
            }
        }));

        _btTakePicture = findViewById(R.id.btTakePicture);
        _btTakePicture.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Buttons switch at once, before the photo arrives in onPicture; an OK tap in that
                // gap finds _imageCaptured null and does nothing.
                _cam.takePicture();
                _btTakePicture.setVisibility(View.GONE);
                _btOkPicture.setVisibility(View.VISIBLE);
                _btCancelPicture.setVisibility(View.VISIBLE);
            }
        }));

        _btCloseCamera = findViewById(R.id.btCloseCamera);
        _btCloseCamera.setOnClickListener((new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try {
                    // Preview is stopped before close. Errors here are only logged, so finish
                    // still runs and the screen always closes.
                    _cam.stopPreview();
                    _cam.close();
                }
                catch (Exception ex) {
                    ErrorHandler.Log("CameraEzActivity_btCloseCamera", ex.getMessage(), ex);
                }
                finish();
            }
        }));

        // Keeps the display on while this window is visible, so a screen timeout does not
        // interrupt the preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void btOkPictureClicked() {
        try {
            if (_imageCaptured == null) {
                return;
            }

            // Disabled so a second tap cannot save the photo twice; the catch re-enables it only
            // if saving fails.
            _btOkPicture.setEnabled(false);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Compresses the processed bitmap to JPEG at IMAGE_QUALITY, that is 70.
            _imageCaptured.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, bos);
            byte[] jpg = bos.toByteArray();

            // The bytes are stored through IntentDataManager under the "UjianActivity" key. Only
            // the returned id travels in the result Intent, as the "intentid" extra with result
            // code 100.
            String intentId = IntentDataManager.save("UjianActivity", jpg);

            Intent i = new Intent();
            i.putExtra("intentid", intentId);
            setResult(100, i);

            _cam.close();
            finish();
        }
        catch (Exception ex) {
            _btOkPicture.setEnabled(true);
            ErrorHandler.Inform(getApplicationContext(), "CameraEzActivity.btOkPictureClicked", ex.getMessage(), ex);
        }
    }

    private void initCamera() {
        _cam = new EZCam(this);
        _cam.setCameraCallback(this);

        List<String> cameras = _cam.getCamerasList();
        // Index 1 picks the second entry of the list EZCam returns. With fewer than two cameras,
        // get throws and onCreate reports the error.
        String defaultCamera = cameras.get(1);
        _cam.selectCamera(defaultCamera);

        // The camera is opened only once CAMERA permission is granted; a denial is just logged and
        // the preview stays empty. When a rationale is due, the request simply continues and no
        // explanation is shown.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.CAMERA)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response)
                    {
                        _cam.open(CameraDevice.TEMPLATE_PREVIEW, _textureView);
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.e(TAG, "permission denied");
                    }

                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void onCameraReady()
    {
        try {
            // Settings are applied before startPreview so the preview uses them from the start:
            // high-quality aberration correction, the frame-rate range from getRange, auto
            // exposure unlocked and on, auto white balance, and continuous autofocus for still
            // pictures.
            _cam.setCaptureSetting(CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE, CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY);
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, getRange());
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AE_LOCK, false);
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
            _cam.setCaptureSetting(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            _cam.startPreview();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "CameraEzActivity_onCameraReady", ex.getMessage(), ex);
        }
    }

    @Override
    public void onCameraDisconnected()
    {

    }

    /**
     * Picks the frame-rate range with the smallest upper bound that is at least 10, and on a tie
     * keeps the first one. Example: for [15,15], [7,30], [10,10] and [24,30] the uppers are 15,
     * 30, 10 and 30, so [10,10] wins. If no upper bound reaches 10, the first range is used.
     */
    private Range<Integer> getRange() {
        Range<Integer>[] ranges = _cam.getCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> result = null;

        for(Range<Integer> range : ranges) {
            int upper = range.getUpper();

            if(upper >= 10)
                if(result == null || upper < result.getUpper())
                    result = range;
        }

        if(result == null)
            result = ranges[0];

        return result;
    }

    @Override
    public void onPicture(Image image) {
        try {
            // Preview stops here, and only Retake restarts it.
            _cam.stopPreview();

            Bitmap pict = ImageUtil.imageToBitmap(image);
            // The camera image is turned 90 degrees and scaled to IMAGE_HEIGHT (1000) pixels high
            // before it is kept for OK.
            _imageCaptured = ImageUtil.rotateBitmap(pict, 90);
            _imageCaptured = ImageUtil.resizeBitmapHeight(_imageCaptured, IMAGE_HEIGHT);

            image.close();
        }
        catch (Exception ex) {
            ErrorHandler.Inform(getApplicationContext(), "CameraEzActivity_onPicture", ex.getMessage(), ex);
        }
    }

    @Override
    public void onError(String error) {
        // Camera errors are only logged; the user sees no message and the buttons stay as they
        // were.
        ErrorHandler.Log("CameraEzActivity_onError", error, null);
    }
}
