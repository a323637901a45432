/*
 * Runs an in-app still camera: it opens a camera through the inherited session, shows a preview,
 * and lets the user tap to focus, pinch or press buttons to zoom, cycle the flash, flip cameras or
 * pick from a gallery. Lifecycle callbacks drive the setup: onResume starts opening the camera,
 * onCameraOpened sets up flash and buttons, and onPreviewStarted builds the touch-to-camera matrix
 * and starts face detection or focus. A captured or chosen bitmap goes through deliverImage. It is
 * cropped there for profile pictures, stored in CameraResultStore under cameraResultKey and handed
 * to CameraPreviewActivity, and then this activity finishes. Boolean flags such as capturing,
 * previewRunning, flipping, cameraOpening, paused and rotating decide which user actions and
 * animations may run at any moment.
 */
package com.seldezo.ui.camera;

import app.ui.AppGlobals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.PictureCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.chat.CameraRunnable;
import app.chat.Log2;
import app.chat.AppServices;

import com.ibnux.banten.R;
import com.seldezo.onboarding.view.OnboardingActionClickListener;
import com.seldezo.onboarding.view.ImportUsersClickListener;
import com.seldezo.onboarding.view.ActionClickListener;
import com.seldezo.ui.CameraSurfaceView;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.camera.cropping.CropImageView;
import com.seldezo.ui.ClickDispatcher3;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.MediaPickerView;
import com.seldezo.ui.AttachmentSource;
import com.seldezo.ui.ClientHolder;
import com.seldezo.ui.RotatingDrawable;
import com.seldezo.ui.BackNavigable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.core2.AppState;

import threading.UiThreadHost;
import threading.CameraHandler;
import threading.ThreadUtils;
import events.Event;


import app.settings2.ConfigAccess;

import app.camera.CameraResult;
import androidx.core.math.MathUtils;
import app.camera.CameraResultStore;

import app.icons.Icons;
import app.icons.IconTint;

import news.ActionRunnable;

/**
 * The native camera implementation.
 */
public class CameraCaptureActivity extends CameraActivity implements PictureCallback, UiThreadHost, BackNavigable {

	private ImageButton cameraButton;
	private ImageButton galleryButton;
	private ImageButton flipButton;
	private ImageButton flashButton;
	private ImageButton closeButton;
	/**
	 * When true, the crop overlay is shown, face indicators stay hidden and captured images are
	 * cropped square before delivery.
	 */
	private boolean profilePicture = false;
	/**
	 * Hides the gallery button and suppresses the flip button.
	 */
	private boolean profileOnly = false;
	private String cameraResultKey;
	/**
	 * Flash mode code as used by applyFlashMode and updateButtonIcons: 1 is off, 3 is on, and 2 or
	 * any other value is auto.
	 */
	private int flashMode = 2;
	/**
	 * Set in setupCamera; updateFlashButton does nothing until then.
	 */
	private boolean previewActive = false;
	/**
	 * While flipping, cameraOpening or paused is true, rotateButtons neither animates nor defers a
	 * rotation; onCameraOpened clears all three.
	 */
	private boolean flipping = false;
	/**
	 * True from takePicture until onPictureTaken (or a thrown error); while set, zoom, flash
	 * cycling, tap focus, flipping and the gallery are blocked.
	 */
	private boolean capturing = false;
	private boolean cameraOpening = false;
	private boolean autoFlashSupported = true;
	/**
	 * Set at the end of onPreviewStarted and cleared when flipping; taps, zoom, flip and capture
	 * all require it.
	 */
	private boolean previewRunning = false;
	private boolean paused = false;
	/**
	 * 1 zooms in and 0 zooms out in stepZoom; any other value leaves the zoom level unchanged.
	 */
	private int zoomDirection = 1;
	/**
	 * Position recorded on ACTION_DOWN and used on ACTION_UP to place the focus area.
	 */
	private float touchX;
	private float touchY;
	private CropImageView cropView;
	private View buttonsLayout;
	private LinearLayout zoomLayout;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;
	private boolean focusSupported = false;
	/**
	 * Set by stepZoom so that lifting the fingers after a pinch does not also trigger
	 * tap-to-focus.
	 */
	private boolean zoomChanged = false;
	/**
	 * The same Area objects are reused for every tap; only their rect is replaced, so the
	 * one-element lists always carry the latest region.
	 */
	private Area focusArea;
	private ArrayList<Area> focusAreas;
	private Area meteringArea;
	private ArrayList<Area> meteringAreas;
	/**
	 * True while a button rotation is in progress; it stays set until onBack clears it, and
	 * meanwhile new rotations are deferred.
	 */
	private boolean rotating = false;
	/**
	 * Target angle for the buttons (0, 90, 180 or 270), chosen by updateDisplayRotation from the
	 * sensor angle.
	 */
	private int displayRotation;
	/**
	 * Angle the buttons were last sent to; the next animation starts from here.
	 */
	private int lastRotation;
	private int maxZoom;
	private ImageView blackOverlay;
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	private TouchIndicatorView touchIndicator;
	/**
	 * Inverse of the camera-area-to-view transform built in onPreviewStarted; maps view pixels
	 * into the camera's focus coordinate space.
	 */
	private Matrix previewMatrix;
	private OrientationEventListener orientationListener;
	private boolean naturallyLandscape;
	/**
	 * Snapshot of displayRotation taken when a picture is taken or an image chosen, passed to the
	 * preview activity.
	 */
	private int photoRotation;
	private ScaleGestureDetector scaleDetector;
	private FaceIndicatorView faceIndicator;
	private CameraHandler cameraHandler;
	/**
	 * Cached sharpness value for applyFlashMode; -1 means it is not computed yet or not available,
	 * so it is looked up again on the next call.
	 */
	private int sharpness = -1;
	private boolean firstLaunch;
	/**
	 * Survives recreation through the "id" entry of the saved state and is matched against
	 * killedIds.
	 */
	private String instanceId;
	private MediaPickerView imagePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Prevent sleep.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The keep-screen-on flag is added before super.onCreate so it is in place as soon as the
		// window is set up.
		super.onCreate(savedInstanceState);

		// Find the activity id.
		if (savedInstanceState == null) {
			// A fresh launch gets a new id; a recreated one reuses the saved id below.
			instanceId = AppServices.getProxy().nextId();
			Log2.logInfo("(CAMERA) CameraCaptureActivity opening");
		} else {
			instanceId = savedInstanceState.getString("id", null);
			// If the previous instance was recorded as gone while an image was arriving, this
			// recreated instance consumes that record and finishes at once instead of reopening
			// the camera.
			synchronized (CameraCaptureActivity.class){
				HashSet<String> killed = killedIds;
				if (killed != null && killed.remove(instanceId)) {
					finish();
					return;
				}
			}
		}

		// Set the activity layout.
		setContentView(R.layout.activity_camera_capture);

		// Get other properties from intent.
		profilePicture = getIntent().getBooleanExtra("profilePicture", false);
		profileOnly = getIntent().getBooleanExtra("profileOnly", false);
		cameraResultKey = getIntent().getStringExtra("cameraResult");
		// Initial camera choice comes from the "backCamera" extra and defaults to true unless this
		// is a profile picture; deliverImage passes the same field back out under that key.
		useFrontCamera = getIntent().getBooleanExtra("backCamera", !profilePicture);

		// Find some UI components
		blackOverlay = (ImageView) findViewById(R.id.blackImageView);
		cropView = (CropImageView) findViewById(R.id.cropOverlayView);
		touchIndicator = (TouchIndicatorView) findViewById(R.id.touchIndicatorView);

		// Find buttons
		buttonsLayout = findViewById(R.id.buttons);
		cameraButton = (ImageButton) buttonsLayout.findViewById(R.id.cameraButton);
		flipButton = (ImageButton) buttonsLayout.findViewById(R.id.flipButton);
		flashButton = (ImageButton) buttonsLayout.findViewById(R.id.flashToggleButton);
		closeButton = (ImageButton) buttonsLayout.findViewById(R.id.cameraCloseButton);
		galleryButton = (ImageButton) buttonsLayout.findViewById(R.id.cameraGalleryButton);
		zoomLayout = (LinearLayout) findViewById(R.id.zoomLayout);
		zoomInButton = (ImageButton) zoomLayout.findViewById(R.id.zoomInButton);
		zoomOutButton = (ImageButton) zoomLayout.findViewById(R.id.zoomOutButton);
		// The handler doubles as a liveness marker: onDestroy nulls it, and the image picker and
		// touch code check it before posting.
		cameraHandler = new CameraHandler(this);

		// Set naturallyLandscape based on natural device orientation
		int deviceOrientation = getResources().getConfiguration().orientation;
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int screenRotation = manager != null ? manager.getDefaultDisplay().getRotation() : 0;
		// True when the landscape configuration coincides with rotation 0 or 180, or portrait with
		// rotation 90 or 270. For example, a device reporting landscape at ROTATION_0 has a
		// landscape natural orientation, and updateDisplayRotation then uses its landscape angle
		// table.
		naturallyLandscape = (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
				&& (screenRotation == Surface.ROTATION_0 || screenRotation == Surface.ROTATION_180)
				|| (deviceOrientation == Configuration.ORIENTATION_PORTRAIT)
				&& (screenRotation == Surface.ROTATION_90 || screenRotation == Surface.ROTATION_270);

		// Create an orientation listener.
		orientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				updateDisplayRotation(CameraCaptureActivity.this, orientation);
			}
		};
		// Enabled here; onPause disables it, and onCameraOpened or onResume (when returning while
		// stopping) enables it again.
		orientationListener.enable();

		// Create areas
		focusArea = new Area(new Rect(), 1000);
		focusAreas = new ArrayList<Area>();
		focusAreas.add(focusArea);
		meteringArea = new Area(new Rect(), 1000);
		meteringAreas = new ArrayList<Area>();
		meteringAreas.add(meteringArea);

		// Create the scale listener.
		scaleDetector = new ScaleGestureDetector(this, new ZoomListener());

		// Create the image picker.
		imagePicker = new MediaPickerView() {
			@Override
			public boolean onImageCaptured(@NonNull Bitmap img, boolean interactive, long timeMS) {
				boolean res = false;
				Handler handler = getCameraHandler(CameraCaptureActivity.this);
				// cameraHandler is nulled in onDestroy, so a null handler means the activity is gone.
				// The result is then refused (false) and the id is recorded so the recreated
				// activity finishes itself.
				if (handler != null) {
					res = true;
					handler.post(new CaptureResultRunnable(CameraCaptureActivity.this, img));
				} else {
					// The activity is gone. Remember its id and finish the activity when it restarts.
					synchronized (CameraCaptureActivity.class){
						if (getKilledIds() == null)
							setKilledIds(new HashSet<String>());
						getKilledIds().add(getInstanceId(CameraCaptureActivity.this));
					}
				}
				return res;
			}

			@Override
			public int getIndex() {
				// Profile pictures use 960; otherwise photo quality 0 gives 320 * 3 / 2 = 480 and
				// any other quality gives 1280 * 3 / 2 = 1920.
				return isProfilePicture(CameraCaptureActivity.this)
						? 960
						: (ClientHolder.getClient().getPhotoQuality() == 0 ? 320 : 1280) * 3 / 2;
			}

			@Override
			public AttachmentSource getSource() {
				return AttachmentSource.BROWSE;
			}

			@Override
			public Drawable getItemIcon(int position) {
				return null;
			}

			@Override
			public CharSequence getItemText(int position) {
				return null;
			}

			@Override
			public void setSelection(int index) {
			}

			@Override
			public Activity getActivity() {
				return CameraCaptureActivity.this;
			}

			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public int getCount() {
				return 0;
			}

			@Override
			public boolean onKeyEvent(@NonNull Event msg) {
				return false;
			}

			@Override
			public boolean isBusy() {
				return false;
			}

			@Override
			public boolean isCapturing() {
				return true;
			}

			@Override
			public void setTitle(@NonNull CharSequence text) {
				CameraCaptureActivity.this.showToastText(text);
			}

			@Override
			public CharSequence getTitle() {
				return AppState.getLanguageManager().getString("select_image");
			}

			@Override
			public boolean isOpen() {
				return false;
			}

			@Override
			public void reset() {
			}

			@Override
			public void setEnabled(boolean enabled) {
				CameraCaptureActivity.this.setBusy(enabled);
			}
		};

		// Attach button events
		cameraButton.setOnClickListener(v -> onCaptureClicked(this));
		// Giving the capture button focus matters later: onPreviewStarted hides the zoom controls
		// when no view holds focus.
		cameraButton.requestFocus();
		closeButton.setOnClickListener(v -> close(this));
		flipButton.setOnClickListener(v -> flipCamera(this));
		galleryButton.setOnClickListener(new ActionClickListener(this, 2));
		if (profileOnly) {
			galleryButton.setVisibility(View.GONE);
		}
		flashButton.setOnClickListener(new OnboardingActionClickListener(this, 6));
		zoomInButton.setOnClickListener(new ClickDispatcher3(this, 3));
		zoomOutButton.setOnClickListener(new ImportUsersClickListener(this, 4));

		previewMatrix = new Matrix();
		previewActive = false;
		firstLaunch = true;
		// The black overlay covers the screen until the preview starts or setupCamera runs.
		blackOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * One deferred button rotation; only the most recent request is kept.
	 */
	private static final class PendingRotation {
		PendingRotation(int rotation, int duration) {
			this.rotation = rotation;
			this.duration = duration;
		}

		int rotation;
		int duration;
	}

	/**
	 * Pending rotation animation.
	 */
	private PendingRotation pendingRotation;

	/** Defers rotation animation from executing. */
	private void deferRotation(boolean defer, int rotation, int duration) {
		if (defer) {
			pendingRotation = new PendingRotation(rotation, duration);
		}
		else {
			PendingRotation pendingRotation = this.pendingRotation;
			if (pendingRotation != null) {
				int targetRotation = pendingRotation.rotation;
				int targetDuration = pendingRotation.duration;
				this.pendingRotation = null;
				rotateButtons(targetRotation, targetDuration);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling cameraHandler tells a late image-picker callback that this instance is gone, so
		// it records the id in killedIds instead of posting.
		super.onDestroy();
		Log2.logInfo("(CAMERA) CameraCaptureActivity destroyed");
		if (orientationListener != null) {
			orientationListener.disable();
		}
		cameraHandler = null;
		removeLayoutListener();
	}

	private void removeLayoutListener() {
		if (layoutListener == null)
			return;

		View view = findViewById(android.R.id.content);
		ViewTreeObserver observer = view.getViewTreeObserver();
		observer.removeGlobalOnLayoutListener(layoutListener);
		layoutListener = null;
	}

	@Override
	public void finish() {
		super.finish();
		Log2.logInfo("(CAMERA) CameraCaptureActivity finishing");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log2.logInfo("(CAMERA) Got new intent");

		if (intent == null)
			return;

		// If a result is already stored, ignore new intents.
		Object result = CameraResultStore.get(cameraResultKey);
		if (result != null) {
			Log2.logInfo("(CAMERA) Ignored new intent");
			return;
		}

		// Finish if the intent asks to kill this instance.
		String cameraResult = intent.getStringExtra("existingCameraResult");
		if (cameraResult != null && cameraResult.equals(cameraResultKey)) {
			boolean kill = intent.getBooleanExtra("kill", false);
			if (kill)
				finishWithResult(Activity.RESULT_OK);
		}
	}

	// Finishes the activity once, reporting a cancellation or a camera failure.
	private void finishWithResult(int resultCode) {
		// The destroyed flag makes this run at most once; later calls, including close, are
		// no-ops.
		if (destroyed)
			return;
		destroyed = true;

		// Report a cancellation or a failure.
		if (resultCode == Activity.RESULT_CANCELED
				|| resultCode == R.id.result_camera_failed) {
			// RESULT_OK and result_image_taken store nothing here, because deliverImage has
			// already put the image under the same key.
			CameraResultStore.setResult(cameraResultKey, false, resultCode);
		}

		// Finish the activity
		finish();
	}

	/**
	 * Animates every control icon from lastRotation to the requested angle. A gap of exactly 270
	 * degrees is turned into a single quarter turn. Example: lastRotation 0 and degrees 270 give
	 * end -90, and lastRotation 270 and degrees 0 give end 360.
	 */
	private void rotateButtons(int degrees, int duration) {
		// Only rotate in 90 deg increments
		// If we're rotating 270 (portrait/reverse-portrait) we do it in the opposite direction to be just one 90 rotation.
		if (rotating) {
			// Only a rotation requested while no flip, camera open or pause is in progress gets
			// deferred; otherwise the request is dropped.
			if (!flipping && !cameraOpening && !paused)
				deferRotation(true, degrees, duration);		// Postpone rotation until the current one ends.
			return;
		} else if (flipping || cameraOpening || paused) {
			return;
		}
		// Set before any drawable starts so that re-entrant calls during this animation are
		// deferred.
		rotating = true;
		int start = lastRotation;
		int end = degrees;
		if ((start > end ? start - end : end - start) == 270) {
			if (degrees == 0) {
				start = lastRotation;
				end = 360;
			} else {
				start = lastRotation;
				end = lastRotation - 90;
			}
		}

		Drawable drawable;

		// Rotate camera.
		drawable = cameraButton.getDrawable();
		// Like the other buttons, the camera button reuses its RotatingDrawable once wrapped.
		if (drawable instanceof RotatingDrawable) {
			RotatingDrawable d = (RotatingDrawable) drawable;
			d.configure(lastRotation, end, duration / 20, duration);
			d.start();
		} else if (drawable != null) {
			RotatingDrawable d = new RotatingDrawable(drawable, lastRotation, end, duration / 20, duration);
			cameraButton.setImageDrawable(d);
			d.start();
		}

		// Rotate gallery picture.
		drawable = galleryButton.getDrawable();
		if (drawable instanceof RotatingDrawable) {
			RotatingDrawable d = (RotatingDrawable) drawable;
			d.configure(lastRotation, end, duration / 20, duration);
			d.start();
		} else {
			RotatingDrawable d = new RotatingDrawable(drawable, lastRotation, end, duration / 20, duration);
			galleryButton.setImageDrawable(d);
			d.start();
		}

		// Rotate flash icon.
		drawable = flashButton.getDrawable();
		if (drawable instanceof RotatingDrawable) {
			RotatingDrawable d = (RotatingDrawable) drawable;
			d.configure(lastRotation, end, duration / 20, duration);
			d.start();
		} else {
			RotatingDrawable d = new RotatingDrawable(drawable, lastRotation, end, duration / 20, duration);
			flashButton.setImageDrawable(d);
			d.start();
		}

		// Rotate flip icon.
		drawable = flipButton.getDrawable();
		if (drawable instanceof RotatingDrawable) {
			RotatingDrawable d = (RotatingDrawable) drawable;
			d.configure(lastRotation, end, duration / 20, duration);
			d.start();
		} else {
			RotatingDrawable d = new RotatingDrawable(drawable, lastRotation, end, duration / 20, duration);
			flipButton.setImageDrawable(d);
			d.start();
		}

		// Rotate close button
		drawable = closeButton.getDrawable();
		if (drawable instanceof RotatingDrawable) {
			RotatingDrawable d = (RotatingDrawable) drawable;
			d.configure(lastRotation, end, duration / 20, duration);
			d.start();
		} else {
			// Only the close button's drawable is given this activity, which implements
			// BackNavigable; onBack is where rotating is cleared and any deferred rotation runs.
			RotatingDrawable d = new RotatingDrawable(drawable, lastRotation, end, duration / 20, duration, this);
			closeButton.setImageDrawable(d);
			d.start();
		}

		// Stores the requested angle rather than end, so a 360 or -90 end point is normalised back
		// to 0 or 270 for the next call.
		lastRotation = degrees;
	}

	/**
	 * Creates the preview view once and inserts it at child index 0, so it sits behind the buttons
	 * and overlays.
	 */
	private void addCameraView() {
		// Setup the camera preview view
		if (previewView == null) {
			previewView = new CameraSurfaceView(this);
			RelativeLayout activityLayout = (RelativeLayout) findViewById(R.id.cameraCaptureLayout);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			activityLayout.addView(previewView, 0, params);
		}
	}

	private void updateFlashButton() {
		if (!previewActive)
			return;

		// Hidden first, so any early return below leaves the flash button invisible.
		flashButton.setVisibility(View.INVISIBLE);

		// Make sure we have a non-null camera & camera parameters
		if (cameraSession == null)
			return;

		Camera c = cameraSession.getCamera();
		if (c == null)
			return;

		Camera.Parameters p = UiUtils.getCameraParameters(c);
		if (p == null)
			return;

		boolean hasFlash = UiUtils.hasSystemFeature2(PackageManager.FEATURE_CAMERA_FLASH);
		List<String> flashModes = p.getSupportedFlashModes();
		boolean flashSupported = hasFlash && flashModes != null && flashModes.size() > 0;
		// Switching is pointless when the only mode is "off". For example, supported modes ["off"]
		// keep the button hidden, while ["off", "on"] show it.
		boolean canSwitchFlash = flashSupported && !(flashModes.size() == 1 && flashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF));

		if (canSwitchFlash) {
			flashButton.setVisibility(View.VISIBLE);
			// Re-applies the current angle so that the newly shown icon matches the other buttons.
			rotateButtons(displayRotation, 0);
		}
	}

	@Override
	protected void onCameraOpened() {
		// Unreadable parameters are treated as a camera failure and end the activity.
		Camera.Parameters p = UiUtils.getCameraParameters(cameraSession.getCamera());
		if (p == null) {
			finishWithResult(R.id.result_camera_failed);
			return;
		}

		// Verify that the current flash mode is supported, otherwise use the default
		boolean disableAutoFlash = false;
		List<String> flashModes = p.getSupportedFlashModes();
		// A simulated session also counts as having no auto flash.
		if ((flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
				|| cameraSession.isSimulated())
			disableAutoFlash = true;

		autoFlashSupported = !disableAutoFlash;
		// When auto flash is unavailable and the current mode is auto (2), the mode falls back to
		// off (1) and the icons are refreshed.
		if (disableAutoFlash && flashMode == 2) {
			switch (flashMode) {
			case 1:
				flashMode = 3;
				break;
			case 3:
			case 2:
				flashMode = 1;
				break;
			}
			updateButtonIcons();
		}

		// The button's visibility must be settled first, because applyFlashMode only touches the
		// camera while the flash button is visible.
		updateFlashButton();
		// cameraOpening, flipping and paused are all cleared before rotateButtons, since it skips
		// its work while any of them is set.
		cameraOpening = false;

		// Set the preview view size.
		Camera.Size previewSize = p.getPreviewSize();
		Point previewSizePoint = new Point(previewSize.width, previewSize.height);
		previewView.setPreviewSize(previewSizePoint);

		// Apply flash mode based on current settings
		applyFlashMode();
		flipping = false;
		paused = false;
		rotateButtons(displayRotation, 0);

		// Restart the orientation listener.
		orientationListener.enable();
	}

	@Override
	void onCameraOpenFailed() {
		Log2.logError("(CAMERA) Camera failed to open!");
		finishWithResult(R.id.result_camera_failed);
	}

	@Override
	protected void onPreviewStarted() {
		// Set the preview matrix.
		Matrix matrix = new Matrix();
		// Builds the transform from camera area space (-1000..1000 on both axes) to view pixels:
		// rotate by the display orientation, scale by the view size over 2000, then shift to the
		// view centre. Inverting it maps touches back. For example, the centre pixel of a
		// 1080x1920 view maps to (0, 0).
		int degrees = cameraSession.getDisplayOrientation();
		matrix.postRotate(degrees);
		matrix.postScale(previewView.getWidth() / 2000f, previewView.getHeight() / 2000f);
		matrix.postTranslate(previewView.getWidth() / 2f, previewView.getHeight() / 2f);
		matrix.invert(previewMatrix);

		// Hide the black background.
		if (!stopping && !destroyed && blackOverlay != null)
			blackOverlay.setVisibility(View.INVISIBLE);

		// Set up the zoom buttons
		boolean zoomSupported = false;
		Camera.Parameters params = UiUtils.getCameraParameters(cameraSession.getCamera());
		if (params != null) {
			zoomSupported = params.isZoomSupported();
		}
		if (zoomSupported) {
			maxZoom = params.getMaxZoom();
		}

		// The zoom buttons are shown only if some view holds focus, which onCreate arranges by
		// focusing the capture button.
		if (getCurrentFocus() == null) {
			zoomSupported = false;
		}

		if (zoomSupported) {
			Icons.setDrawableForStyle(zoomInButton, "ic_magnify_plus_outline", IconTint.WHITE_WITH_SHADOW);
			Icons.setDrawableForStyle(zoomOutButton, "ic_magnify_minus_outline", IconTint.WHITE_WITH_SHADOW);
			zoomLayout.setVisibility(View.VISIBLE);
		} else {
			zoomLayout.setVisibility(View.INVISIBLE);
		}

		// Face detection runs only on a camera that is not the back camera and reports face
		// support; otherwise, or if starting detection fails, focus is simply reset.
		if (!cameraSession.isBackCamera() && params != null && params.getMaxNumDetectedFaces() > 0) {
			// Create the face indicator if it doesn't exist yet.
			if (faceIndicator == null) {
				faceIndicator = new FaceIndicatorView(this);
				faceIndicator.setVisibility(View.INVISIBLE);
				RelativeLayout activityLayout = (RelativeLayout) findViewById(R.id.cameraCaptureLayout);
				RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				activityLayout.addView(faceIndicator, indicatorParams);
			}

			// Set various face indicator properties.
			faceIndicator.setDisplayOrientation(cameraSession.getDisplayOrientation());
			faceIndicator.setPreviewViewWidth(previewView.getWidth());
			faceIndicator.setPreviewViewHeight(previewView.getHeight());
			faceIndicator.setMirror(!cameraSession.isBackCamera());

			// Start face detection.
			Camera.FaceDetectionListener detectionCallback = (faces, camera) -> onFacesDetected(CameraCaptureActivity.this, faces);
			if (!focusController.startFaceDetection(detectionCallback)) {
				// Face detection isn't supported, start auto focus as normal.
				Log2.logError("(CAMERA) Face detection failed, attempting normal auto focus");
				focusController.resetFocus();
			}
		} else {
			focusController.resetFocus();
		}

		List<String> supportedFocusModes = params != null ? params.getSupportedFocusModes() : null;
		// Tap-to-focus requires an unlocked focus, support for FOCUS_MODE_AUTO and at least one
		// focus area.
		focusSupported = !cameraSession.isFocusLocked()
				&& supportedFocusModes != null
				&& supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
				&& params.getMaxNumFocusAreas() >= 1;
		previewRunning = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, so a pinch sets zoomChanged before ACTION_UP
		// is handled.
		scaleDetector.onTouchEvent(event);
		int touchType = event.getAction() & MotionEvent.ACTION_MASK;
		switch (touchType) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			zoomChanged = false;
			break;
		case MotionEvent.ACTION_UP:
			if (!zoomChanged && previewRunning && !capturing && focusSupported && cameraSession != null && cameraSession.getCamera() != null) {
				int tx = (int) touchX;
				int ty = (int) touchY;
				boolean canFocus = UiUtils.isPointInView(tx, ty, previewView);
				if (canFocus) {
					// The focus area is a 300-pixel square around the touch and the metering area
					// a 450-pixel square, both converted to camera space.
					focusArea.rect = computeFocusRect(1.0f, tx, ty, previewView.getWidth(), previewView.getHeight());
					meteringArea.rect = computeFocusRect(1.5f, tx, ty, previewView.getWidth(), previewView.getHeight());
					touchIndicator.setVisibility(View.INVISIBLE);
					touchIndicator.setCoordinates((int) touchX, (int) touchY);
					touchIndicator.setVisibility(View.VISIBLE);
					Handler handler = cameraHandler;
					if (handler != null) {
						// Posts delayed action 1 on the camera handler 500 ms later; after
						// onDestroy the handler is null and nothing is posted.
						handler.postDelayed(new ActionRunnable(this, 1), 500L);
					}
					focusController.focusAt(focusAreas, meteringAreas);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private final class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The scale factor is truncated to an int. A slight spread such as 1.05 gives 1 (zoom
			// in), a slight pinch such as 0.95 gives 0 (zoom out), and a jump to 2.0 or more gives
			// a direction that changes nothing.
			setZoomDirection(CameraCaptureActivity.this, (int) detector.getScaleFactor());
			zoomFromPinch(CameraCaptureActivity.this);
			return true;
		}
	}

	/**
	 * Returns a square of side factor * 300 view pixels centred on the touch and clamped inside
	 * the view, then mapped through previewMatrix. Example: factor 1, touch (100, 400) in a
	 * 1080x1920 view gives left = clamp(-50, 0, 780) = 0 and top = 250, so the square is (0, 250,
	 * 300, 550) before mapping.
	 */
	private Rect computeFocusRect(float factor, int touchX, int touchY, int viewWidth, int viewHeight) {
		final int defaultRadius = 300;
		final int actualRadius = (int) (factor * defaultRadius);
		final int actualRadiusDiv2 = actualRadius / 2;
		int left = MathUtils.clamp(touchX - actualRadiusDiv2, 0, viewWidth - actualRadius);
		int top = MathUtils.clamp(touchY - actualRadiusDiv2, 0, viewHeight - actualRadius);
		RectF rectF = new RectF(left, top, left + actualRadius, top + actualRadius);
		previewMatrix.mapRect(rectF);
		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			Runnable callback = () -> close(this);
			// Back closes the camera on Android R and later; on older versions it closes only when
			// this is the task root. In every case the key is consumed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				if (isTaskRoot()) {
					callback.run();
				}
			} else {
				callback.run();
			}
			return true;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys act as a shutter; onKeyUp consumes them too, so the volume does not
			// change.
			takePicture();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onResume() {
		// UI work is skipped once the activity has been marked finished, but firstLaunch is always
		// cleared at the end.
		super.onResume();
		UiUtils.hideSystemUi(this);
		if (!destroyed) {
			// Log the screen view.
			AppServices.getLogger().trackScreen("/CameraCaptureActivity", null);

			// Set crossfade rotation to the Window
			if (!paused) {
				UiUtils.setCrossfadeRotation(this);
			}

			// Returning with stopping set (after the gallery or a capture) only re-enables the
			// orientation listener and does not reopen the camera.
			if (stopping) {
				paused = false;
				orientationListener.enable();
			} else {
				// Open the camera and start the preview
				if (!cameraOpening) {
					cameraOpening = true;
					if (firstLaunch) {
						if (isAlive()) {
							SeldezoBaseApplication.getInstance().postDelayed(new CameraRunnable(this, 1), 75);
						}
					} else {
						addCameraView();
						initSurface();
					}
				}
			}
		}
		firstLaunch = false;
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", instanceId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The paused flag blocks button rotation until onCameraOpened clears it.
		paused = true;
		orientationListener.disable();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (destroyed) return;
		Log2.logInfo("(CAMERA) Took picture");
		capturing = false;

		// Convert bytes to bitmap
		if (data != null && data.length > 0) {
			// Decodes in two passes: first only the bounds, then a version sized to the screen.
			// Example: a 4032x3024 image on a 720x1280 screen gives halves of 2016 and 1512, both
			// larger than the screen, so inSampleSize becomes 2. With inDensity 4032 and
			// inTargetDensity 1440, the decoded width is about 720.
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getResources().getDisplayMetrics().heightPixels;

			BitmapFactory.Options bmOptions = new BitmapFactory.Options();

			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
			int imageHeight = bmOptions.outHeight;
			int imageWidth = bmOptions.outWidth;
			int inSampleSize = 1;

			if (imageHeight > screenHeight || imageWidth > screenWidth) {
				final int halfHeight = imageHeight / 2;
				final int halfWidth = imageWidth / 2;

				// Doubles the sample size only while both halves still exceed the screen, so the
				// decoded image is never smaller than the screen in both dimensions.
				while ((halfHeight / inSampleSize) > screenHeight && (halfWidth / inSampleSize) > screenWidth)
					inSampleSize *= 2;
			}

			bmOptions.inSampleSize = inSampleSize;
			bmOptions.inScaled = true;
			bmOptions.inDensity = bmOptions.outWidth;
			bmOptions.inTargetDensity = screenWidth * inSampleSize;
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inPurgeable = true;
			bmOptions.inInputShareable = true;
			bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
				if (bitmap != null) {
					Matrix matrix = new Matrix();
					// The back camera image is rotated by the display orientation. The front
					// camera image is rotated the opposite way and flipped vertically to undo the
					// mirroring.
					if (cameraSession.isBackCamera()) {
						matrix.postRotate(cameraSession.getDisplayOrientation());
					} else {
						matrix.postRotate(360 - cameraSession.getDisplayOrientation());
						matrix.preScale(1.0f, -1.0f);
					}
					Bitmap bitmapRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					// The original bitmap is recycled only when createBitmap returned a distinct
					// object.
					if (bitmapRotated != null && bitmap != bitmapRotated) {
						bitmap.recycle();
						bitmap = bitmapRotated;
					}
					deliverImage(bitmap, true);
				}
				else {
					// Decode failure, an out-of-memory error or empty data all end through
					// onCameraOpenFailed, which finishes with result_camera_failed.
					Log2.logError("(CAMERA) Taken camera picture couldn't be decoded. Use system camera instead.");
					onCameraOpenFailed();
				}
			} catch (OutOfMemoryError e) {
				Log2.logError("(CAMERA) There wasn't enough memory to decode the data array into a bitmap. Use system camera instead.");
				onCameraOpenFailed();
			}
		} else {
			Log2.logError("(CAMERA) There wasn't enough memory to allocate the data array. Use system camera instead.");
			onCameraOpenFailed();
		}
	}

	/**
	 * Updates the display rotation using the provided orientation angle (in degrees) and rotates the buttons.
	 *
	 * @param activity    the CameraCaptureActivity instance
	 * @param orientation the current device orientation angle (in degrees)
	 */
	static void updateDisplayRotation(CameraCaptureActivity activity, int orientation) {
		// The bands 55-125, 145-215 and 235-305 pick a new angle and leave gaps between them, so a
		// device held near a boundary does not flip back and forth. Angles within 35 degrees of 0,
		// and -1 (OrientationEventListener's unknown orientation), fall back to the natural angle.
		// Example: a naturally portrait device reporting 100 gets displayRotation 270.
		if (activity.naturallyLandscape) {
			if (orientation >= 35 && orientation <= 325 || activity.displayRotation == 90 || orientation == -1) {
				if (orientation > 145 && orientation < 215 && activity.displayRotation != 270) {
					activity.displayRotation = 270;
					activity.rotateButtons(activity.displayRotation, 200);
				} else if (orientation > 55 && orientation < 125 && activity.displayRotation != 0 || orientation == -1) {
					activity.displayRotation = 0;
					activity.rotateButtons(activity.displayRotation, 200);
				} else if (orientation > 235 && orientation < 305 && activity.displayRotation != 180) {
					activity.displayRotation = 180;
					activity.rotateButtons(activity.displayRotation, 200);
				}
			} else {
				activity.displayRotation = 90;
				activity.rotateButtons(activity.displayRotation, 200);
			}
		} else {
			if ((orientation >= 35 && orientation <= 325 || activity.displayRotation == 0) && orientation != -1) {
				if (orientation > 145 && orientation < 215 && activity.displayRotation != 180) {
					activity.displayRotation = 180;
					activity.rotateButtons(activity.displayRotation, 200);
				} else if (orientation > 55 && orientation < 125 && activity.displayRotation != 270) {
					activity.displayRotation = 270;
					activity.rotateButtons(activity.displayRotation, 200);
				} else if (orientation > 235 && orientation < 305 && activity.displayRotation != 90) {
					activity.displayRotation = 90;
					activity.rotateButtons(activity.displayRotation, 200);
				}
			} else {
				activity.displayRotation = 0;
				activity.rotateButtons(activity.displayRotation, 200);
			}
		}
	}

	/**
	 * Entry point used by the global layout listener to retry setupCropView once the views have a
	 * size.
	 */
	public static void showCropView(CameraCaptureActivity activity) {
		activity.setupCropView();
	}

	private void updateButtonIcons() {
		Icons.setDrawableForSize(cameraButton, "ic_camera_iris", IconTint.WHITE_WITH_SHADOW,
				UiUtils.getDimensionPixelSize(R.dimen.camera_button_icon_size));
		Icons.setDrawableForStyle(galleryButton, "ic_folder", IconTint.WHITE_WITH_SHADOW);
		Icons.setDrawableForStyle(closeButton, "ic_cancel", IconTint.WHITE_WITH_SHADOW);
		Icons.setDrawableForStyle(flipButton, useFrontCamera ? "ic_switch_to_front_camera" : "ic_switch_to_rear_camera",
				IconTint.WHITE_WITH_SHADOW);
		// Flash icon follows the mode code: 3 is on, 1 is off, anything else is auto.
		switch (flashMode) {
		case 3:
			Icons.setDrawableForStyle(flashButton, "ic_camera_flash_on", IconTint.WHITE_WITH_SHADOW);
			break;
		case 1:
			Icons.setDrawableForStyle(flashButton, "ic_camera_flash_off", IconTint.WHITE_WITH_SHADOW);
			break;
		default:
			Icons.setDrawableForStyle(flashButton, "ic_camera_flash_auto", IconTint.WHITE_WITH_SHADOW);
		}
	}

	/**
	 * Cycles the current flash mode to the next, according to the following pattern:
	 * <ul>
	 *   <li>Off -> Auto</li>
	 *   <li>Auto -> On</li>
	 *   <li>On -> Off</li>
	 * </ul>
	 * If auto flash mode isn't supported, Off goes to On and Auto goes to Off.
	 */
	public static void cycleFlashMode(CameraCaptureActivity activity) {
		// Without auto support the cycle is 1 to 3, 2 to 1, and 3 to 1, so auto is never chosen.
		if (activity.capturing) return;
		switch (activity.flashMode) {
		case 1:
			activity.flashMode = activity.autoFlashSupported ? 2 : 3;
			break;
		case 2:
			activity.flashMode = activity.autoFlashSupported ? 3 : 1;
			break;
		default:
			// On
			activity.flashMode = 1;
			break;
		}
		activity.applyFlashMode();
		activity.updateButtonIcons();
		// Rotating after updateButtonIcons makes the freshly set icon drawables adopt the current
		// angle.
		activity.rotateButtons(activity.displayRotation, 0);
	}

	private void applyFlashMode() {
		// A hidden flash button means the camera cannot switch flash, so no parameters are
		// written.
		if (flashButton.getVisibility() != View.VISIBLE) {
			return;
		}
		try {
			Camera c = cameraSession.getCamera();
			Camera.Parameters p = UiUtils.getCameraParameters(c);
			if (p == null)
				return;

			// Set flash mode
			switch (flashMode) {
			case 3:
				p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				break;
			case 1:
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				break;
			default:
				p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				break;
			}

			// Sharpness is computed once and reused. Example: current 30 and minimum 0 give (30 +
			// 0) / 4 = 7. If either value is missing, or parsing fails (then the minimum string is
			// written once), it stays -1 and is retried on the next call.
			if (sharpness < 0) {
				Object sharpnessParam = p.get("sharpness");
				Object minSharpnessParam = null;
				if (sharpnessParam != null) {
					minSharpnessParam = p.get("min-sharpness");
				}

				if (sharpnessParam == null || minSharpnessParam == null) {
					// Sharpness isn't available.
					sharpness = -1;
				} else {
					try {
						// Use a quarter of the sum of the current and the minimum sharpness.
						int current = Integer.parseInt((String) sharpnessParam);
						int minimum = Integer.parseInt((String) minSharpnessParam);
						sharpness = (current + minimum) / 4;
						p.set("sharpness", Integer.toString(sharpness));
					} catch (NumberFormatException e) {
						p.set("sharpness", minSharpnessParam.toString());
						sharpness = -1;
					}
				}
			} else {
				p.set("sharpness", Integer.toString(sharpness));
			}

			// Any error while reading or writing parameters is swallowed, so a camera that rejects
			// a flash mode keeps its previous settings.
			c.setParameters(p);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Shows the square crop frame over the live preview, using a blank ALPHA_8 bitmap the size of
	 * the crop view as its image.
	 */
	private void setupCropView() {
		if (cropView == null)
			return;

		// Show the crop view.
		View view = findViewById(android.R.id.content);
		cropView.setVisibility(View.VISIBLE);

		// Clear crop data.
		int cropWidth = cropView.getWidth();
		int cropHeight = cropView.getHeight();
		if (cropWidth > 0 && cropHeight > 0) {
			cropView.setImageBitmap(Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ALPHA_8));
		}
		cropView.setAspectRatio(1, 1);
		cropView.setMaxCropResultSize(640, 640);
		cropView.setGuidelines(CropImageView.Guidelines.OFF);
		cropView.setLocked(true);
		cropView.setEnabled(false);

		int width = view.getWidth();
		int height = view.getHeight();
		if (width > 0 && height > 0) {
			cropView.setMaxWidth(width);
			cropView.setMaxHeight(height);
		}

		// Once the crop view has a size, the layout listener is no longer needed. Before layout, a
		// single global layout listener is attached and calls back through showCropView until the
		// size is known.
		if (cropWidth > 0 && cropHeight > 0) {
			removeLayoutListener();
			if (!cropView.hasImage()) {
				cropView.setImageBitmap(Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ALPHA_8));
			}
		} else {
			if (layoutListener != null)
				return;

			// Attach a layout listener to refresh when the layout is complete
			layoutListener = () -> showCropView(this);
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(layoutListener);
		}
	}

	@Override
	public final void onBack() {
		// Clears the in-progress flag and runs any rotation deferred while the animation was
		// running.
		rotating = false;
		deferRotation(false, 0, 0);
	}

	public static void zoomOut(CameraCaptureActivity activity) {
		activity.zoomDirection = 0;
		activity.stepZoom();
	}

	public static void zoomIn(CameraCaptureActivity activity) {
		activity.zoomDirection = 1;
		activity.stepZoom();
	}

	/**
	 * Steps the zoom one level, clamped between 0 and maxZoom. zoomChanged is set even when
	 * already at a limit, so the pinch still suppresses tap-to-focus.
	 */
	private void stepZoom() {
		if (cameraSession == null || !previewRunning || capturing)
			return;

		Camera c = cameraSession.getCamera();
		if (c == null)
			return;

		Camera.Parameters p = UiUtils.getCameraParameters(c);
		if (p == null)
			return;

		zoomChanged = true;
		int currentZoom = p.getZoom();
		switch (zoomDirection) {
		case 1:
			if (currentZoom < maxZoom)
				currentZoom++;
			break;
		case 0:
			if (currentZoom > 0)
				currentZoom--;
			break;
		}

		p.setZoom(currentZoom);

		try {
			cameraSession.getCamera().setParameters(p);
		} catch (Throwable ignored) {
		}
	}

	private void takePicture() {
		// Ignored while finished, already capturing or before the preview runs. The shutter angle
		// is captured here, and stopping is cleared because a new capture is starting.
		if (destroyed || capturing || !previewRunning)
			return;
		capturing = true;
		photoRotation = displayRotation;
		try {
			stopping = false;
			Log2.logInfo("(CAMERA) Taking picture...");
			if (cameraSession.isSimulated()) {
				takeFakePicture();
			} else {
				// Take picture
				Log2.logInfo("(CAMERA) Taking normal picture");
				Camera c = cameraSession.getCamera();
				if (c != null) {
					// The JPEG callback is this activity's onPictureTaken, which resets capturing.
					c.takePicture(null, null, this);
				}
			}
		} catch (Throwable t) {
			Log2.logException("(CAMERA) Take picture failed", t);
			// Only a thrown error resets capturing here.
			capturing = false;
		}
	}

	private void takeFakePicture() {
		Camera c = cameraSession.getCamera();
		Camera.Parameters p = UiUtils.getCameraParameters(c);
		// In a simulated session with flash on and torch available, the torch is lit for one
		// second before the preview frame is grabbed by finishFakeCapture; otherwise the current
		// frame is converted straight away.
		if (flashMode == 3 && p != null && p.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			Log2.logInfo("(CAMERA) Faking picture with flash");
			String oldFlash = p.getFlashMode();
			p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			c.setParameters(p);

			SeldezoBaseApplication.getInstance().postDelayed(() -> finishFakeCapture(this, oldFlash), 1000);
		} else {
			Log2.logInfo("(CAMERA) Faking picture without flash");
			onPictureTaken(previewToJpeg(), c);
		}
	}

	public static void finishFakeCapture(CameraCaptureActivity activity, String oldFlash) {
		if (activity.destroyed)
			return;
		if (activity.cameraSession != null && activity.cameraSession.getCamera() != null) {
			// The picture is produced before the old flash mode is restored, so the frame is taken
			// while the torch is still lit.
			activity.onPictureTaken(activity.previewToJpeg(), activity.cameraSession.getCamera());
			Camera c = activity.cameraSession.getCamera();

			// Restore old flash mode
			Camera.Parameters p = UiUtils.getCameraParameters(c);
			if (p != null) {
				p.setFlashMode(oldFlash);
				c.setParameters(p);
			}
		}
	}

	private byte[] previewToJpeg() {
		Camera c = cameraSession.getCamera();
		if (c == null)
			return null;

		Camera.Parameters p = UiUtils.getCameraParameters(c);
		if (p == null)
			return null;

		Camera.Size s = p.getPreviewSize();
		// Encodes the inherited pendingFrame buffer as an NV21 image of the current preview size
		// at JPEG quality 100. It returns null when the camera or its parameters are unavailable,
		// which onPictureTaken treats as a failure.
		YuvImage yvImage = new YuvImage(pendingFrame, ImageFormat.NV21, s.width, s.height, null);
		ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
		yvImage.compressToJpeg(new Rect(0, 0, s.width, s.height), 100, jpegStream);
		return jpegStream.toByteArray();
	}

	public static void finishCancelled(CameraCaptureActivity activity) {
		activity.finishWithResult(Activity.RESULT_CANCELED);
	}

	public static void close(CameraCaptureActivity activity) {
		if (!activity.destroyed) {
			activity.finishWithResult(Activity.RESULT_CANCELED);
		}
	}

	public static void onCaptureClicked(CameraCaptureActivity activity) {
		if (!activity.destroyed) {
			activity.takePicture();
		}
	}

	public static void openGallery(CameraCaptureActivity activity) {
		// Setting stopping keeps onResume from reopening the camera when the user returns from the
		// picker.
		if (!activity.capturing) {
			activity.stopping = true;
			ConfigAccess config = AppState.getConfig();
			ImagePickActivity.launch(activity, activity.imagePicker, activity.cameraResultKey, activity.profilePicture);
		}
	}

	public static void hideTouchIndicator(CameraCaptureActivity activity) {
		// Skipped after onDestroy, when the handler has been nulled.
		if (activity.cameraHandler != null) {
			activity.touchIndicator.setVisibility(View.INVISIBLE);
		}
	}

	public static void flipCamera(CameraCaptureActivity activity) {
		// Clearing previewRunning blocks taps, zoom and capture until the new preview starts.
		// flipping suppresses button rotation until onCameraOpened. When useFrontCamera is true
		// the camera is opened with faces, otherwise plainly.
		if (activity.previewRunning && !activity.capturing) {
			activity.flipping = true;
			activity.previewRunning = false;
			activity.useFrontCamera = !activity.useFrontCamera;
			activity.updateButtonIcons();
			activity.rotateButtons(activity.displayRotation, 0);
			FaceIndicatorView indicator = activity.faceIndicator;
			if (indicator != null) {
				indicator.setVisibility(View.INVISIBLE);
			}
			Log2.logInfo("(CAMERA) Flipping camera to " + (activity.useFrontCamera ? "back camera" : "front camera"));
			if (activity.useFrontCamera) {
				activity.openCameraWithFaces();
			} else {
				activity.openCameraPlain();
			}
		}
	}

	/**
	 * Runs only while the activity is alive. It attaches the preview and then reveals the
	 * controls; the flip button is shown only when there are at least two cameras and this is not
	 * a profile-only session.
	 */
	public static void setupCamera(CameraCaptureActivity activity) {
		if (activity.isAlive()) {
			activity.addCameraView();
			activity.initSurface();
			activity.buttonsLayout.setVisibility(View.VISIBLE);
			if (activity.profilePicture) {
				activity.setupCropView();
			} else {
				activity.cropView.setVisibility(View.GONE);
			}
			activity.previewActive = true;
			activity.updateButtonIcons();
			activity.rotateButtons(activity.displayRotation, 0);
			activity.blackOverlay.setVisibility(View.INVISIBLE);
			activity.flipButton.setVisibility(View.INVISIBLE);
			if (!activity.profileOnly && Camera.getNumberOfCameras() >= 2) {
				activity.flipButton.setVisibility(View.VISIBLE);
				activity.rotateButtons(activity.displayRotation, 0);
			}
			activity.updateFlashButton();
			View view = activity.previewView;
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Gallery images are delivered with fromCapture false, so they are not auto-cropped and
	 * stopping stays set.
	 */
	static void onImageChosen(CameraCaptureActivity activity, Bitmap bitmap) {
		Log2.logInfo("(CAMERA) Image chosen from library");
		activity.stopping = true;
		activity.photoRotation = activity.displayRotation;
		activity.deliverImage(bitmap, false);
	}

	private void deliverImage(@NonNull Bitmap image, boolean fromCapture) {
		UiUtils.setCrossfadeRotation(this);

		// For profile pictures the image is loaded into the real cropper with a 1:1 ratio and a
		// 640-pixel cap; only captured images are cropped here, and on a null crop the full image
		// is kept.
		if (profilePicture) {
			CropImageView cropOverlayView = (CropImageView) findViewById(R.id.realCropper);
			cropOverlayView.setImageBitmap(image);
			cropOverlayView.setAspectRatio(1, 1);
			cropOverlayView.setMaxCropResultSize(640, 640);
			cropOverlayView.setGuidelines(CropImageView.Guidelines.OFF);
			View view = findViewById(android.R.id.content);
			cropOverlayView.setLocked(true);
			cropOverlayView.setMaxHeight(view.getHeight());
			cropOverlayView.setMaxWidth(view.getWidth());
			if (fromCapture) {
				Bitmap croppedImage = cropOverlayView.cropImage(image, cropOverlayView);
				if (croppedImage != null) {
					Log2.logInfo("(CAMERA) Cropped image");
					image = croppedImage;
				} else {
					Log2.logError("(CAMERA) Cropped bitmap was null!");
				}
			}
		}

		// The result is stored before the preview starts so that the preview can read it by
		// cameraResultKey; finishWithResult then leaves it untouched.
		CameraResultStore.put(cameraResultKey, new CameraResult(image, false, fromCapture));

		// Start the preview activity.
		Intent previewIntent = new Intent(this, CameraPreviewActivity.class);
		previewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		previewIntent.putExtra("photoRotation", photoRotation);
		previewIntent.putExtra("naturallyLandscape", naturallyLandscape);
		previewIntent.putExtra("profilePicture", profilePicture);
		previewIntent.putExtra("backCamera", useFrontCamera);
		previewIntent.putExtra("cameraResult", cameraResultKey);
		previewIntent.putExtra("profileOnly", profileOnly);
		startActivityForResult(previewIntent, 46);
		overridePendingTransition(0, 0);

		// Finish this activity.
		finishWithResult(R.id.result_image_taken);
	}

	@Override
	public void setTheme(int theme) {
		// The requested theme is ignored and the fullscreen black style is always applied.
		super.setTheme(R.style.Fullscreen_Black);
	}

	public void runOnUi(Runnable runnable) {
		ThreadUtils.runOnUiThread(this, runnable);
	}

	@Override
	public void handleMessage(Message msg) {
	}

	public static void onFacesDetected(CameraCaptureActivity activity, Camera.Face[] faces) {
		activity.faceIndicator.setFaces(faces);
		// The face indicator is hidden when no faces are reported or while framing a profile
		// picture.
		if (faces.length == 0 || activity.profilePicture) {
			activity.faceIndicator.setVisibility(View.INVISIBLE);
		} else {
			activity.faceIndicator.setVisibility(View.VISIBLE);
		}
	}

	static String getInstanceId(CameraCaptureActivity activity) {
		return activity.instanceId;
	}

	static boolean isProfilePicture(CameraCaptureActivity activity) {
		return activity.profilePicture;
	}

	static CameraHandler getCameraHandler(CameraCaptureActivity activity) {
		return activity.cameraHandler;
	}

	static void setZoomDirection(CameraCaptureActivity activity, int direction) {
		activity.zoomDirection = direction;
	}

	static void zoomFromPinch(CameraCaptureActivity activity) {
		activity.stepZoom();
	}

	static HashSet<String> getKilledIds() {
		return killedIds;
	}

	static void setKilledIds(HashSet<String> ids) {
		killedIds = ids;
	}

	/**
	 * Static, so records outlive a destroyed instance within the process; it is created lazily and
	 * read and written under the class lock in onCreate and in the image picker.
	 */
	private static HashSet<String> killedIds;
}
