/*
 * Base activity for live QR scanning that ties a camera controller, a capture handler and a
 * viewfinder overlay to the preview surface's lifecycle. onResume creates the controller and
 * viewfinder lazily. It then either starts the camera at once, when the surface still exists, or
 * registers for surfaceCreated, which starts it. onPause stops the handler and closes the camera,
 * so each resume opens it again. The cameraStarted flag, set when the surface appears and cleared
 * when it is destroyed, decides which path resume and pause take; handleDecode is left empty here.
 */
package com.seldezo.ui;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import app.barcode.CaptureHandler;
import app.barcode.CaptureHost;
import camera.CameraController;
import app.chat.Log2;
import com.ibnux.banten.R;
import com.seldezo.ui.qrcode.ViewfinderView;
import app.core2.AppState;
import com.google.zxing.Result;

public class QRCodeCaptureActivityBase
		extends SeldezoActivityBase
		implements CaptureHost, SurfaceHolder.Callback {
	private CameraController cameraManager;
	private CaptureHandler captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True from surfaceCreated until surfaceDestroyed; it keeps the camera from being opened twice
	 * for one surface.
	 */
	private boolean cameraStarted;
	/**
	 * When true, onResume sets up no camera, viewfinder or surface callback.
	 */
	protected boolean scanDisabled;


	/**
	 * Opens the camera on the given surface and reuses an existing capture handler or builds one
	 * for this controller. It then sizes the preview view and the viewfinder frame from the
	 * controller's preview and camera sizes. Any Throwable is logged and ends the activity.
	 */
	private void startCamera(SurfaceHolder holder) {
		try {
			CameraController controller = cameraManager;
			controller.open(this, holder, true, false);
			// onPause drops the handler, so each resume builds a new one here.
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(this, controller);
			}
			Point point = controller.getConfiguration().getPreviewSize();
			((CameraSurfaceView)findViewById(R.id.preview_view)).setPreviewSize(point);
			viewfinderView.setFrameMetrics(controller.getFrame(), controller.getConfiguration().getCameraSize(), point);
		} catch (Throwable e) {
			Log2.logException("(QR) Failed to init camera", e);
			finish();
		}
	}

	/**
	 * OnCreate method
	 *
	 * @param savedInstanceState Saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Boolean isNightMode = AppState.getConfig().booleanEntryAlias().getValue();
		setNightMode(isNightMode);

		// Keep the screen on during scanning
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		// Starts with no handler and no surface, so the first onResume waits for surfaceCreated.
		captureHandler = null;
		cameraStarted = false;
	}

	/**
	 * OnPause method
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The handler is stopped before the camera it uses is closed; getHandler returns null
		// until startCamera runs again.
		if (captureHandler != null) {
			captureHandler.stop();
			captureHandler = null;
		}

		if (cameraManager != null) {
			cameraManager.close();
		}
		// If the surface is gone, the callback added in onResume is removed and a new one is
		// registered next time. If the surface still exists, the callback stays and onResume
		// restarts the camera directly.
		if (!cameraStarted) {
			SurfaceHolder surfaceHolder = ((CameraSurfaceView)findViewById(R.id.preview_view)).getSurfaceView().getHolder();
			surfaceHolder.removeCallback(this);
		}
	}

	/**
	 * OnResume method
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!scanDisabled) {
			if (cameraManager == null) {
				cameraManager = new CameraController(getApplication());
			}

			if (viewfinderView == null) {
				viewfinderView = (ViewfinderView)findViewById(R.id.viewfinder_view);
			}

			showViewfinder();
			SurfaceHolder surfaceHolder = ((CameraSurfaceView)findViewById(R.id.preview_view)).getSurfaceView().getHolder();
			// A surface that outlived the pause will not call surfaceCreated again, so the camera
			// is opened here.
			if (cameraStarted) {
				startCamera(surfaceHolder);
			} else {
				surfaceHolder.addCallback(this);
				surfaceHolder.setType(3);
			}
		}
	}

	/**
	 * On Surface Created
	 *
	 * @param surfaceHolder surfaceHolder
	 */
	@Override
	public final void surfaceCreated(SurfaceHolder surfaceHolder) {
		// A null holder is only logged; startCamera still runs.
		if (surfaceHolder == null) {
			Log2.logError("(QR) Null serface was created");
		}

		if (!cameraStarted) {
			cameraStarted = true;
			startCamera(surfaceHolder);
		}
	}

	/**
	 * Change the size of the viewport
	 *
	 * @param holder SurfaceHolder
	 * @param format Format
	 * @param width Width
	 * @param height Height
	 */
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Surface destroyed
	 *
	 * @param surfaceHolder SurfaceHolder
	 */
	@Override
	public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Clearing the flag makes the next pause remove this callback and the next resume wait for
		// a new surface.
		cameraStarted = false;
	}

	@Override
	public final CameraController getCaptureController() {
		return cameraManager;
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
	}

	void showViewfinder() {
		viewfinderView.setVisibility(View.VISIBLE);
	}

	/**
	 * Null before the camera first starts and after each pause.
	 */
	@Override
	public final Handler getHandler() {
		return captureHandler;
	}

	/**
	 * On destroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On key down method. Consumes the camera and focus keys
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Camera and focus keys return true, so they are consumed here and never reach the default
		// handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final ViewfinderView getViewfinder() {
		return viewfinderView;
	}
}
