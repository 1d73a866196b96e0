/*
 * Opens the camera in onResume and releases it in onPause, while the surface callbacks keep track
 * of the SurfaceHolder. The preview starts only once both a camera and a surface exist, whichever
 * of the two comes last. Each preview frame is decoded as a QR code from its luminance plane. The
 * first frame that decodes sends its text back under scan_result with RESULT_OK and finishes the
 * activity.
 */
package com.dortezo.ovstore;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/** Shows the camera's preview and decodes its frames until a QR code reads. */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open with no argument opens the first back-facing camera.
		mCamera = Camera.open();
		mCamera.setPreviewCallback(this);
		// A surface that outlived the pause gets no new surfaceCreated call, so the preview is
		// started here by hand.
		if (mHolder != null) {
			surfaceCreated(mHolder);
		}
	}

	@Override
	protected void onPause() {
		// The callback is cleared before release so no frame reaches onPreviewFrame afterwards,
		// and mCamera is nulled so an early surfaceCreated skips the preview.
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// The surface can arrive before onResume has opened the camera; onResume then starts the
		// preview.
		if (mCamera == null) return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Forgetting the holder keeps onResume from pointing the camera at a surface that is gone.
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// PlanarYUVLuminanceSource reads only the first width*height bytes, the luminance plane of
		// the default NV21 frame, cropped to the whole frame and not mirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// decode throws a ReaderException when the frame holds no readable code.
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent result = new Intent();
			result.putExtra("scan_result", text);
			setResult(RESULT_OK, result);
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next one
		}
	}
}
