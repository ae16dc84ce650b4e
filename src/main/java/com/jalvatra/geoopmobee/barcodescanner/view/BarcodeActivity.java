/*
 * Screen that hosts the barcode scanner view, shows the scanned frame and text, and returns them
 * with a typed description. The scanner view is added to content_frame, started on resume and
 * stopped on pause. The flash setting survives recreation through the saved state. When a code is
 * decoded, handleResult grabs the frame and swaps the preview for the result panel. Rescan swaps
 * back and restarts decoding, and Done packs the code, the description and the frame as JPEG bytes
 * into the activity result.
 */
package com.jalvatra.geoopmobee.barcodescanner.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.zxing.Result;
import com.jalvatra.geoopmobee.R;
import com.jalvatra.geoopmobee.analytics.BaseActivity;
import com.jalvatra.geoopmobee.barcodescanner.UtilBarcode.GeoBarcodeScanner;

import java.io.ByteArrayOutputStream;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private static final String FLASH_STATE = "FLASH_STATE";
    /**
     * Keys of the result extras a caller reads back from this activity's result intent.
     */
    public static final String BARCOD_STRING = "barcdoe_string";
    public static final String DESCRIPTION_STRING = "description_string";
    public static final String BITMAP = "bitmap";

    private GeoBarcodeScanner mScannerView;
    private boolean mFlash;
    private Bitmap bitmap;
    private Uri photoUri;

    @BindView(R.id.rescan_button)
    public TextView rescanButton;
    @BindView(R.id.showImage)
    public ImageView showImage;
    @BindView(R.id.scanned_text)
    public TextView scannedText;
    @BindView(R.id.barcode_container)
    public FrameLayout barcodeContainer;
    @BindView(R.id.barcode_text)
    public TextView barcodeText;
    @BindView(R.id.done_button)
    public TextView doneButton;
    @BindView(R.id.description_edit_text)
    public EditText descriptionEditText;
    @BindView(R.id.content_frame)
    public FrameLayout contentFrame;

    public static void start(Context context){
        Intent intent = new Intent(context, BarcodeActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_barcode);
        // Binding needs the views from setContentView to exist before the injected fields are
        // filled.
        ButterKnife.bind(this);
        // The scanner view is built in code rather than in the layout, so it is added to
        // content_frame by hand.
        mScannerView = new GeoBarcodeScanner(this);
        contentFrame.addView(mScannerView);
        if (state != null) {
            mFlash = state.getBoolean(FLASH_STATE, false);
        }
        photoUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts, so decoded results reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.setAspectTolerance(.2f);
        mScannerView.startCamera();
        // The restored flash state is applied on each resume.
        mScannerView.setFlash(mFlash);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the screen is not in the foreground, and onResume opens
        // it again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        String code = rawResult.getText();
        // Reads the frame buffer the scanner kept for this result, so it has to run inside this
        // callback.
        bitmap = mScannerView.getImageData();
        showingImage();
        scannedText.setText(code);
    }

    public void toggleFlash(View v) {
        mFlash = !mFlash;
        mScannerView.setFlash(mFlash);
    }

    /**
     * Shows the result panel (image, text, description, rescan and done) and hides the scanner and
     * its container.
     */
    private void showingImage(){
        showImage.setVisibility(View.VISIBLE);
        scannedText.setVisibility(View.VISIBLE);
        rescanButton.setVisibility(View.VISIBLE);
        barcodeText.setVisibility(View.VISIBLE);
        descriptionEditText.setVisibility(View.VISIBLE);

        mScannerView.setVisibility(View.GONE);
        barcodeContainer.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
        showImage.setImageBitmap(bitmap);
    }

    /**
     * Does nothing unless the result panel is showing; otherwise it restores the scanner and
     * resumes decoding.
     */
    @OnClick(R.id.rescan_button)
    public void onViewClicked() {
        if(showImage.getVisibility() == View.VISIBLE){
            showImage.setVisibility(View.GONE);
            scannedText.setVisibility(View.GONE);
            rescanButton.setVisibility(View.GONE);
            barcodeText.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            descriptionEditText.setVisibility(View.GONE);

            mScannerView.setVisibility(View.VISIBLE);
            barcodeContainer.setVisibility(View.VISIBLE);
            // The preview is resumed with this activity as handler, so the next decoded frame
            // calls handleResult again.
            mScannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Done is only visible after handleResult has filled bitmap and scannedText.
     */
    @OnClick(R.id.done_button)
    public void onDoneClicked() {
        Intent intent = new Intent();
        intent.putExtra(BARCOD_STRING, scannedText.getText());
        intent.putExtra(DESCRIPTION_STRING, descriptionEditText.getText().toString());
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // The frame is sent as JPEG bytes at quality 80 rather than as a Bitmap object.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bs);
        intent.putExtra(BITMAP, bs.toByteArray());
        // RESULT_OK is set before finish, so the caller receives the code, the description and the
        // image bytes together.
        setResult(RESULT_OK, intent);
        finish();
    }
}
