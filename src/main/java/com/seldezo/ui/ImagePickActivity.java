/*
 * Runs an invisible activity through which a MediaPickerView gets an image from an external camera
 * app, the in-app camera screens or a gallery app. launch() parks the view in a static slot and
 * starts the activity with a fresh id. onCreate() claims the view and files it in
 * CameraResultStore under that id, and showSourceMenu() jumps straight to one source or shows a
 * chooser. Camera-app photos (request 35) are handed to a worker thread; gallery picks (request
 * 36) are decoded here and routed to a preview screen. onDestroy releases the temp file, URI
 * grants and store entries once the activity is finishing.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.camera.CameraResult;
import app.camera.CameraResultListener;
import app.camera.CameraResultStore;
import app.chat.AppServices;
import app.chat.DeferredAction2;
import app.chat.LogWriter;
import app.chat.UiAction;
import app.chat.UiTask2;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import app.core2.UiTask;
import app.icons.Icons;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;
import com.ibnux.banten.R;
import app.util2.DelayMillis;

import com.seldezo.ui.camera.CameraCaptureActivity;
import com.seldezo.ui.camera.CameraPreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CameraResultListener; openCameraCapture and the gallery path register this instance
 * in CameraResultStore under its own result id.
 */
public class ImagePickActivity extends InvisibleActivity implements CameraResultListener {

	/**
	 * Static, so it outlives any one instance: it holds the last gallery intent that
	 * startGalleryIntent launched successfully, and openGallery(true) relaunches it when storage
	 * access is granted.
	 */
	public static Intent pendingGalleryIntent = null;

	// The callback passed by the launcher
	@Nullable
	private static MediaPickerView pendingCallback = null;

	/**
	 * The picker view this instance serves, taken from pendingCallback or from CameraResultStore
	 * in onCreate; onDestroy clears it, after which the null checks in onPause, onResume and
	 * showSourceMenu skip their work.
	 */
	private MediaPickerView callback;
	/**
	 * The dialog currently shown; each new chooser dismisses the previous one first, and onDestroy
	 * dismisses whatever remains.
	 */
	private MenuDialogController popup;
	/**
	 * Temp JPEG that the external camera writes into, paired with its FileProvider Uri below; both
	 * are saved in onSaveInstanceState and restored in onCreate if the activity is recreated while
	 * the camera runs.
	 */
	private File cameraFile;
	private Uri cameraUri;
	/**
	 * Set only when onCreate received a fresh callback; showSourceMenu clears it on entry, so the
	 * menu opens once even though onCreate and every focus gain call it.
	 */
	private boolean startPending;
	/**
	 * Set when a camera result is handed to a worker thread, so that a finishing onDestroy leaves
	 * the file for that thread instead of deleting it.
	 */
	private boolean keepCameraFile;
	private boolean profileOnly;
	/**
	 * Id made by launch() from the proxy's nextId(); it keys the callback, the listener
	 * registration and stored results in CameraResultStore.
	 */
	private String cameraResult;
	/**
	 * Id passed in by the launcher; when present, gallery results are stored under it instead of
	 * cameraResult and this activity finishes right after starting the preview.
	 */
	private String existingCameraResult;
	/**
	 * Tells processCapturedImage whether the image came from a camera (true) or the gallery
	 * (false), which chooses the error title; the gallery path sets it false and the camera paths
	 * set it true.
	 */
	private boolean fromCapture = true;
	private boolean profileMode;

	/**
	 * Hands the view over through the static pendingCallback, since an Intent cannot carry it, and
	 * passes the ids and flags as extras; profileOnly mirrors callback.isEmpty(), which also hides
	 * the library entry in showSourceMenu. From a SeldezoActivityBase it starts for result with
	 * request code 47; from any other Context it adds FLAG_ACTIVITY_NEW_TASK, which Android
	 * requires outside an Activity. Returns false for a null view or a failed start, and after a
	 * failed start the view is disabled and reset.
	 */
	public static boolean launch(Context context, MediaPickerView callback, String cameraResult, boolean profileMode) {
		if (callback == null) {
			return false;
		}
		ImagePickActivity.pendingCallback = callback;
		callback.setEnabled(true);
		String id = AppServices.getProxy().nextId();
		Intent intent = new Intent(context, ImagePickActivity.class);
		intent.putExtra("cameraResult", id);
		intent.putExtra("existingCameraResult", cameraResult);
		intent.putExtra("profileMode", profileMode);
		intent.putExtra("profileOnly", callback.isEmpty());
		boolean res;
		if (context instanceof SeldezoActivityBase) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			res = ((SeldezoActivityBase)context).startActivityForResultWithOptionsSafely(intent, 47, null);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			res = SeldezoBaseApplication.tryStartActivity(context, intent);
		}
		if (!res) {
			callback.setEnabled(false);
			callback.reset();
		}
		return res;
	}

	@Override
	protected final boolean usesFilePicker() {
		return true;
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppGlobals.getLogSink().info("(IMAGES) ImagePickActivity opening");
		applyWindowFlags(true, false, false);

		cameraResult = getIntent().getStringExtra("cameraResult");
		existingCameraResult = getIntent().getStringExtra("existingCameraResult");
		profileMode = getIntent().getBooleanExtra("profileMode", false);
		profileOnly = getIntent().getBooleanExtra("profileOnly", false);
		// On recreation the temp file and its Uri come back from the bundle, so a camera result
		// that arrives afterwards still finds the file.
		if (savedInstanceState != null) {
			Object obj = savedInstanceState.get("cameraFile");
			if (obj instanceof File) {
				cameraFile = (File)obj;
			}
			Object uriObj = savedInstanceState.get("cameraUri");
			if (uriObj instanceof Uri) {
				cameraUri = (Uri)uriObj;
			}
		}

		SeldezoBaseApplication.getInstance().onActivityCreated();

		// The static slot is read once and cleared, so no later instance can pick up a stale view;
		// a recreated instance finds it null and falls back to the copy filed under cameraResult.
		callback = pendingCallback;
		pendingCallback = null;
		if (callback == null) {
			callback = CameraResultStore.take(cameraResult);
			if (callback == null) {
				AppGlobals.getLogSink().info("(IMAGES) Finish #1");
				finish();
				return;
			}
		} else {
			// Files the view under the id for any recreated instance and arms the one-time source
			// menu; the two window flags let the activity appear over the keyguard.
			CameraResultStore.putCallback(cameraResult, callback);
			startPending = true;
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			showSourceMenu();
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		AppGlobals.getLogSink().info("(IMAGES) ImagePickActivity destroyed");
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
		callback = null;

		SeldezoBaseApplication.getInstance().onActivityDestroyed();
		// Only a finishing destroy revokes the read and write grants given to camera apps in
		// openCameraApp and drops this id's listener registration and stored result.
		if (isFinishing()) {
			if (cameraUri != null) {
				try {
					revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} catch (Throwable ignore) {
					// Ignore any exceptions
				}
			}
			CameraResultStore.unregister(cameraResult);
			CameraResultStore.clear(cameraResult);
		}
		// This runs only when finishing, so a recreated instance can still use the file.
		if (isFinishing() && !keepCameraFile) {
			deleteTempFile();
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		if (callback != null) {
			// While a callback is attached, each pause posts a DeferredAction2 for it with a 20 ms
			// delay.
			SeldezoBaseApplication.getInstance().postDelayed(new DeferredAction2(callback, 1), 20);
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		// Focus gain retries the source menu; because of startPending this does nothing after the
		// first run.
		if (hasFocus) {
			showSourceMenu();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (callback == null) {
			return;
		}
		// Re-enables the view each time the activity resumes, for example after the camera or
		// gallery returns.
		callback.setEnabled(true);
	}

	@Override
	public final boolean startActivitySafely(Intent intent, @Nullable Bundle options) {
		// The post-launch steps run only when the start succeeded: window and pending transition
		// animations are disabled, then markLaunched and dismissDialogs run.
		if (!super.startActivitySafely(intent, options)) {
			return false;
		}
		Window window = getWindow();
		window.setWindowAnimations(R.style.AnimationNone);
		overridePendingTransition(0, 0);
		markLaunched();
		dismissDialogs();
		return true;
	}

	@Override
	public final boolean startActivityForResultSafely(Intent intent, int requestCode) {
		// Same post-launch steps as startActivitySafely, for the result-returning starts used with
		// request codes 35 (camera app) and 36 (gallery).
		if (!super.startActivityForResultSafely(intent, requestCode)) {
			return false;
		}
		Window window = getWindow();
		window.setWindowAnimations(R.style.AnimationNone);
		overridePendingTransition(0, 0);
		markLaunched();
		dismissDialogs();
		return true;
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK, or an unknown request code, finishes the activity;
		// super.onActivityResult runs at the end on every path.
		if (resultCode == Activity.RESULT_OK) {
			// Request 35 is the external camera: the photo is in cameraFile, not in data, because
			// openCameraApp passed its Uri as EXTRA_OUTPUT. The activity finishes whether or not
			// the file is known.
			if (requestCode == 35) {
				AppGlobals.getLogSink().info("(IMAGES) onActivityResult: handling image from external camera");
				if (cameraFile == null) {
					AppGlobals.getLogSink().error("(IMAGE) Unable to acquire image", null);
				} else {
					// Keep the temp file; it is processed and removed on a background thread
					Uri res = Uri.fromFile(cameraFile);
					keepCameraFile = true;
					// finish() follows at once on this thread, without waiting for the worker.
					new Thread(new UiTask2(this, callback, res, 1)).start();
				}
				finish();
			} else if (requestCode == 36) {
				if (data != null) {
					AppGlobals.getLogSink().info("(IMAGES) onActivityResult: handling image pick from gallery");
					Uri uri = data.getData();
					if (uri == null) {
						AppGlobals.getLogSink().error("(IMAGE) Unable to acquire image", null);
					} else {
						fromCapture = false;
						if (callback != null) {
							boolean resized = false;
							boolean done = false;
							try {
								// Decodes a downscaled bitmap according to callback.getIndex(),
								// then applies the EXIF rotation. resized turns true only after
								// decoding succeeded, so a later failure shows the resize error
								// title rather than the open error title.
								Bitmap bitmap = ImageUtils.decodeDownscaled(uri, callback.getIndex());
								if (bitmap == null) {
									AppGlobals.getLogSink().error("(IMAGES) File cannot be decoded as image", null);
								} else {
									DelayMillis rotationTime = new DelayMillis();
									Matrix matrix = ImageUtils.getExifRotationMatrix(uri, rotationTime);
									resized = true;
									if (matrix != null) {
										try {
											// createBitmap can return the same object when the
											// matrix changes nothing, so the source is recycled
											// only when a different bitmap came back; a failure
											// here keeps the unrotated bitmap.
											Bitmap res = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
											if (res != null) {
												if (bitmap != res) {
													bitmap.recycle();
													bitmap = res;
												}
											}
										} catch (Throwable ex) {
											AppGlobals.getLogSink().error("(IMAGES) Error while creating bitmap with EXIF info: (" + ex.getClass().getName() + "; " + ex.getMessage() + ")", null);
										}
									}
									// Results go under the launcher's id when one was given, else
									// under this instance's own id.
									String res = existingCameraResult != null ? existingCameraResult : cameraResult;
									Activity activity = callback.getActivity();
									boolean proxied;
									// If the view belongs to one of the app's camera screens, the
									// bitmap is offered to it directly first, and proxied records
									// whether the view took it. When a capture screen declines,
									// CameraCaptureActivity is started again with the kill extra.
									if (activity instanceof CameraPreviewActivity) {
										proxied = callback.onImageCaptured(bitmap, false, rotationTime.get());
									} else if (activity instanceof CameraCaptureActivity) {
										proxied = callback.onImageCaptured(bitmap, false, rotationTime.get());
										if (!proxied) {
											Intent intent = new Intent(this, CameraCaptureActivity.class);
											intent.putExtra("existingCameraResult", res);
											intent.putExtra("kill", true);
											startActivitySafely(intent, null);
										}
									} else {
										proxied = false;
									}
									// Otherwise the bitmap is stored as a CameraResult and
									// CameraPreviewActivity opens on that id. With this instance's
									// own id it registers as listener and stays open; with the
									// launcher's id it finishes right away. Example:
									// existingCameraResult "a" and cameraResult "b" give res "a",
									// no registration, then finish #15.
									if (!proxied) {
										CameraResultStore.put(res, new CameraResult(bitmap, true, fromCapture));
										boolean finishNow = false;
										if (res.equals(cameraResult)) {
											CameraResultStore.register(res, this);
										} else {
											finishNow = true;
										}
										Intent intent = new Intent(this, CameraPreviewActivity.class);
										intent.putExtra("gallery", true);
										intent.putExtra("profilePicture", profileMode);
										intent.putExtra("cameraResult", res);
										startActivitySafely(intent, null);
										if (finishNow) {
											AppGlobals.getLogSink().info("(IMAGES) Finish #15");
											finish();
										}
									} else {
										finish();
									}
									done = true;
								}
							} catch (Throwable ex) {
								AppGlobals.getLogSink().error("(IMAGES) Failed to process image (" + ex.getClass().getName() + "; " + ex.getMessage() + ")", null);
							}
							// On a null decode or any exception, an error title is set, the
							// callback is reset, and the gallery is reopened. With force=true the
							// last gallery intent is reused when storage access is granted.
							if (!done) {
								if (resized) {
									callback.setTitle(AppState.getLanguageManager().getString("profile_error_picture_resize"));
								} else {
									callback.setTitle(AppState.getLanguageManager().getString("profile_error_picture_open"));
								}
								callback.reset();
								// Reopen the gallery
								openGallery(true);
							}
						}
					}
				} else {
					// A RESULT_OK without an intent carries no Uri, so the activity just finishes.
					AppGlobals.getLogSink().error("(IMAGES) onActivityResult: null intent", null);
					finish();
				}
			} else {
				AppGlobals.getLogSink().error("(IMAGES) onActivityResult: weird resultCode", null);
				finish();
			}
		} else {
			AppGlobals.getLogSink().info("(IMAGES) onActivityResult: resultCode != RESULT_OK");
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected final void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the temp file as a Serializable and its Uri as a Parcelable so onCreate can
		// restore both.
		outState.putSerializable("cameraFile", cameraFile);
		outState.putParcelable("cameraUri", cameraUri);
	}

	/**
	 * Runs once per fresh launch. A CAMERA, BROWSE or SYSTEM_CAMERA source goes straight to its
	 * flow, and CAMERA on a device without a camera falls back to the gallery. Any other source
	 * builds a menu of a camera entry (device has a camera), a library entry (view not empty) and
	 * the view's own items. A single entry with an action runs at once without a dialog, and a
	 * dialog that fails to show finishes the activity.
	 */
	private void showSourceMenu() {
		if (!startPending) {
			return;
		}
		startPending = false;

		// Local copy, so the entries below capture this view even if the field is cleared later.
		MediaPickerView callback = this.callback;
		if (callback == null) {
			return;
		}

		AttachmentSource source = callback.getSource();
		if (source == AttachmentSource.CAMERA) {
			if (DeviceInfo2.hasCamera()) {
				if (AppState.getConfig().useSystemCameraEntry().getValue()) {
					openCameraApp(null, null);
				} else {
					showCameraUnavailable();
				}
			} else {
				openGallery(false);
			}
			return;
		} else if (source == AttachmentSource.BROWSE) {
			openGallery(false);
			return;
		} else if (source == AttachmentSource.SYSTEM_CAMERA) {
			openSystemCamera();
			return;
		}

		// Read once here, so the camera entry's action uses the setting as it was when the menu
		// was built.
		final boolean directCamera = AppState.getConfig().useSystemCameraEntry().getValue();

		if (popup != null) {
			popup.dismiss();
		}

		boolean hasCamera = DeviceInfo2.hasCamera();

		ArrayList<ChooserItem> items = new ArrayList<>();

		if (hasCamera) {
			ChooserItem cameraItem = new ChooserItem(AppState.getLanguageManager().getString("take_from_camera"), Icons.getDrawable("ic_camera"));
			cameraItem.action = () -> handleCameraOption(this, callback, directCamera);
			cameraItem.onDismissListener = new ImagePickDismissListener(this);
			items.add(cameraItem);
		}

		if (!callback.isEmpty()) {
			ChooserItem libraryItem = new ChooserItem(AppState.getLanguageManager().getString("select_from_library"), Icons.getDrawable("ic_folder"));
			libraryItem.action = new ImagePickLibraryAction(this);
			libraryItem.onDismissListener = new ImagePickLibraryDismissListener(this);
			items.add(libraryItem);
		}

		// Each of the view's own items gets a finish listener bound to its index; a null text
		// becomes an empty title.
		for (int i = 0; i < callback.getCount(); i++) {
			CharSequence t = callback.getItemText(i);
			String title = t == null ? "" : t.toString();
			ChooserItem item = new ChooserItem(title, callback.getItemIcon(i));
			item.action = new ImagePickFinishListener(this, callback, i);
			items.add(item);
		}

		// With no entries, nothing is shown and nothing is finished here.
		if (items.size() == 0) {
			return;
		}
		// Example: a device without a camera and an empty view with one item yield a single entry,
		// whose action runs immediately.
		if (items.size() == 1 && items.get(0).action != null) {
			items.get(0).action.run();
			return;
		}
		popup = new ImagePickAdapter(this, items, callback);
		popup.createDialog(this, null);
		popup.applyWindowFlags();
		popup.show();
		if (!popup.isShowing()) {
			AppGlobals.getLogSink().info("(IMAGES) Finish #3");
			finish();
		}
	}

	/**
	 * Clears both fields before the delete starts, so a second call finds null and does nothing;
	 * the file itself goes to UiAction on a new thread.
	 */
	private void deleteTempFile() {
		File file = cameraFile;
		cameraFile = null;
		cameraUri = null;
		if (file != null) {
			Thread thread = new Thread(new UiAction(file, 3));
			thread.start();
		}
	}

	/**
	 * Asks the package manager which apps handle ACTION_IMAGE_CAPTURE. Exactly one with a package
	 * name is opened directly, several are offered through CameraChooserAdapter, and none (or one
	 * without a package name) falls through to openCameraApp with no target, which sends the
	 * implicit intent. Without camera permission it requests it first.
	 */
	private void openSystemCamera() {
		fromCapture = true;
		PermissionHelper permissions = AppGlobals.getPermissions();
		if (permissions.isCameraEnabled()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			PackageManager packageManager = SeldezoBaseApplication.getInstance().getPackageManager();
			List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
			if (activities.size() > 0) {
				if (activities.size() == 1) {
					ActivityInfo info = activities.get(0).activityInfo;
					if (info != null && !ImageUtils.isEmpty(info.packageName)) {
						openCameraApp(info.packageName, info.name);
						dismissDialogs();
						return;
					}
					AppGlobals.getLogSink().error("(IMAGES) Failed to open the only camera chooser (missing package name)", null);
				} else {
					if (popup != null) {
						popup.dismiss();
					}
					popup = new CameraChooserAdapter(this, activities);
					popup.createDialog(this, null);
					popup.applyWindowFlags();
					popup.show();
					return;
				}
			}
			AppGlobals.getLogSink().error("(IMAGES) Did not find any image capture sources", null);
			openCameraApp(null, null);
		} else {
			requestCameraPermission(new ImagePickListener(this, permissions));
		}
	}

	private void openGallery(boolean force) {
		if (force && (pendingGalleryIntent != null)) {
			if (AppGlobals.getPermissions().isStorageGranted()) {
				startGalleryIntent(pendingGalleryIntent);
				return;
			}
		}
		final MediaPickerView callback = this.callback;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		PackageManager packageManager = SeldezoBaseApplication.getInstance().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		if (activities.size() > 0) {
			ActivityInfo info;
			PermissionHelper permissions = AppGlobals.getPermissions();
			if (activities.size() == 1) {
				info = activities.get(0).activityInfo;
				if (info != null && !ImageUtils.isEmpty(info.packageName)) {
					Intent single = new Intent(intent);
					single.setClassName(info.packageName, info.name);
					if (permissions.isStorageGranted()) {
						startGalleryIntent(single);
						return;
					}
					// The rationale flag is read before the request and carried in the action
					// object together with the targeted intent.
					boolean showReadStorage = permissions.canShowRationale(this);
					ImagePickSingleAction readStorageAction = new ImagePickSingleAction(this, permissions, single, showReadStorage);
					if (!AppGlobals.getPermissions().isStorageGranted()) {
						requestStoragePermission(readStorageAction);
					}
					return;
				} else {
					AppGlobals.getLogSink().error("(IMAGES) Failed to open the only image chooser (missing package name)", null);
				}
			} else {
				if (permissions.isStorageGranted()) {
					showChooser(activities, intent);
					return;
				}
				boolean shouldShowReadStorageRationale = permissions.canShowRationale(this);
				ImagePickChooserAction readStorageAction = new ImagePickChooserAction(this, permissions, activities, intent, shouldShowReadStorageRationale);
				if (!AppGlobals.getPermissions().isStorageGranted()) {
					requestStoragePermission(readStorageAction);
				}
				return;
			}
		}
		// Open file picker as a fallback
		intent = Intent.createChooser(intent, callback != null ? callback.getTitle() : null);
		startGalleryIntent(intent);
	}

	/**
	 * Does nothing once the activity is no longer alive; otherwise marks the source as a capture
	 * and posts a UiTask for this activity to the UI runner.
	 */
	private void showCameraUnavailable() {
		if (!isAlive()) return;
		fromCapture = true;
		AppState.getUiRunner().post(new UiTask(this, 3));
	}

	/**
	 * Starts the in-app CameraCaptureActivity under this instance's id, registering this instance
	 * under cameraResult before the start. If the start fails, the view gets the generic error
	 * title and the activity finishes.
	 */
	private void openCameraCapture(boolean profilePicture) {
		Intent intent = new Intent(this, CameraCaptureActivity.class);
		intent.putExtra("profilePicture", profilePicture);
		intent.putExtra("profileOnly", profileOnly);
		CameraResultStore.register(cameraResult, this);
		intent.putExtra("cameraResult", cameraResult);
		if (!startActivitySafely(intent, null)) {
			AppGlobals.getLogSink().error("(IMAGES) Failed to launch the camera activity)", null);
			callback.setTitle(AppState.getLanguageManager().getString("send_picture_unknown_error"));
			finish();
		}
	}

	/**
	 * Launches an external camera with ACTION_IMAGE_CAPTURE, aimed at packageName and className
	 * when given, else implicit. The photo target is a new file under filesDir/camera exposed
	 * through FileProvider with authority packageName + ".camera", and every app that handles the
	 * capture action gets read and write access to it. Without camera permission it requests it,
	 * passing the same target to the action.
	 */
	private void openCameraApp(String packageName, String className) {
		if (!isAlive()) return;
		fromCapture = true;
		boolean systemCamera;
		PermissionHelper permissions = AppGlobals.getPermissions();
		if (permissions.isCameraEnabled()) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (packageName != null) {
				intent.setClassName(packageName, className);
				systemCamera = false;
			} else {
				systemCamera = true;
			}
			intent.putExtra("return-data", true);
			File internal = SeldezoBaseApplication.getInstance().getFilesDir();
			File dir = new File(internal, "camera");
			File tempFile = null;
			if (dir.exists() || dir.mkdirs()) {
				// Zero-padded timestamp as the file name
				String k = String.valueOf(SystemClock.elapsedRealtime());
				StringBuilder sb = new StringBuilder();
				// Pads to 12 digits: an elapsedRealtime of 123456789 (9 digits) gets three zeros,
				// giving 000123456789.jpg; values with 12 or more digits are used as they are.
				for (int i = 12; i > k.length(); i--) {
					sb.append("0");
				}
				k = sb.toString() + k + ".jpg";
				tempFile = new File(dir, k);
			}
			// A failed createNewFile is only logged; the path and Uri are still set. If the
			// directory could not be made, both fields end up null.
			if (tempFile != null) {
				if (!tempFile.exists()) {
					try {
						if (tempFile.createNewFile()) {
							AppGlobals.getLogSink().info("(IMAGES) Temp file created");
						} else {
							AppGlobals.getLogSink().error("(IMAGES) Error creating temp file (unknown error", null);
						}
					} catch (Throwable t) {
						AppGlobals.getLogSink().error("(IMAGES) Error creating temp file (" + t.getClass().getName() + "; " + t.getMessage() + ")", null);
					}
				}
				cameraFile = tempFile;
				String authority = SeldezoBaseApplication.getInstance().getPackageName() + ".camera";
				cameraUri = FileProvider.getUriForFile(this, authority, cameraFile);
				AppGlobals.getLogSink().info("(IMAGES) Temp file: " + cameraFile);
			} else {
				cameraFile = null;
				cameraUri = null;
			}
			if (cameraUri != null) {
				Intent target = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				PackageManager packageManager = getPackageManager();
				List<ResolveInfo> resolvedIntentActivities = packageManager.queryIntentActivities(target, 0);
				for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
					String n = resolvedIntentInfo.activityInfo.packageName;
					try {
						grantUriPermission(n, cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (Throwable ignore) {
						// Ignore any exceptions
					}
				}
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			// On failure the error is logged after finish(), and systemCamera only chooses which
			// log line is written.
			if (!startActivityForResultSafely(intent, 35)) {
				callback.setTitle(AppState.getLanguageManager().getString("send_picture_unknown_error"));
				finish();
				if (systemCamera) {
					AppGlobals.getLogSink().error("(IMAGES) Failed to launch default system camera", null);
				} else {
					LogWriter.logConcatenated("(IMAGES) Failed to open ", packageName, " camera", AppGlobals.getLogSink());
				}
			}
		} else {
			requestCameraPermission(new ImagePickCameraAction(this, permissions, packageName, className));
		}
	}

	/**
	 * Stores the intent in the static pendingGalleryIntent only after a successful start, so
	 * openGallery(true) replays only intents that did launch; a failed start shows the generic
	 * error and finishes.
	 */
	private void startGalleryIntent(Intent intent) {
		if (startActivityForResultSafely(intent, 36)) {
			pendingGalleryIntent = intent;
		} else {
			AppGlobals.getLogSink().error("(IMAGES) Failed to start gallery intent", null);
			callback.setTitle(AppState.getLanguageManager().getString("send_picture_unknown_error"));
			finish();
		}
	}

	/**
	 * RESULT_OK finishes only for request 35; with another code the activity stays open.
	 * result_retake reopens the gallery by replaying the last intent, result_camera_failed falls
	 * back to the default external camera, and any other outcome finishes.
	 */
	@Override
	public final void onCameraResult(int requestCode, int resultCode) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 35) {
				AppGlobals.getLogSink().info("(IMAGES) Finish #14");
				finish();
			}
		} else if ((resultCode == com.ibnux.banten.R.id.result_retake) && (requestCode == 35)) {
			AppGlobals.getLogSink().info("(IMAGES) onCameraResult: resultCode == CameraCaptureActivity.RESULT_RETAKE");
			openGallery(true);
		} else if ((resultCode == com.ibnux.banten.R.id.result_camera_failed) && (requestCode == 35)) {
			AppGlobals.getLogSink().info("(IMAGES) onCameraResult: resultCode == CameraCaptureActivity.RESULT_CAMERA_FAILED");
			openCameraApp(null, null);
		} else {
			AppGlobals.getLogSink().info("(IMAGES) onCameraResult: resultCode != RESULT_OK");
			finish();
		}
	}

	/**
	 * Does nothing once the activity is no longer alive; closing the error runs
	 * ImagePickCloseAction.
	 */
	private void showCameraPermissionError() {
		if (!isAlive()) return;
		showPermissionError(
			AppState.getLanguageManager().getString("camera_permission_error"),
			AppState.getLanguageManager().getString("camera_permission_error_info"),
			new ImagePickCloseAction(this));
	}

	/**
	 * Same as the camera error, but its close action is an ActivityAction with code 1.
	 */
	private void showStoragePermissionError() {
		if (!isAlive()) return;
		showPermissionError(
			AppState.getLanguageManager().getString("storage_permission_error"),
			AppState.getLanguageManager().getString("storage_permission_error_info"),
			new ActivityAction(this, 1));
	}

	/**
	 * Lists the given gallery handlers in a dialog, each row showing the app's label and icon.
	 */
	private void showChooser(List<ResolveInfo> activities, Intent intent) {
		if (popup != null) {
			popup.dismiss();
		}
		popup = new MenuDialogController(false, true) {
			// Set when an entry started a gallery intent, so the dismissal that follows does not
			// finish the activity.
			private boolean launched;

			@Override
			public final void onItemClick(View view, int position) {
				// An entry without a package name is only logged and leaves the dialog open.
				if (position >= 0 && position < activities.size()) {
					ActivityInfo info = activities.get(position).activityInfo;
					if (info != null && !ImageUtils.isEmpty(info.packageName)) {
						launched = true;
						Intent target = new Intent(intent);
						target.setClassName(info.packageName, info.name);
						startGalleryIntent(target);
						dismiss();
					} else {
						AppGlobals.getLogSink().error("(IMAGES) Failed to open image chooser (missing package name)", null);
					}
				}
			}

			@Override
			public final void bindItemView(View view, int position) {
				if (position >= 0 && position < activities.size()) {
					ImageView iconView = view.findViewById(com.ibnux.banten.R.id.info_icon);
					TextView nameView = view.findViewById(com.ibnux.banten.R.id.name_text);
					CharSequence label = "";
					Drawable drawable = null;
					ActivityInfo info = activities.get(position).activityInfo;
					// Label and icon come from the app's package; if the lookup fails or gives an
					// empty label, the activity's class name is shown and the icon stays empty.
					if (info != null) {
						if (!ImageUtils.isEmpty(info.packageName)) {
							try {
								PackageManager packageManager = ImagePickActivity.this.getPackageManager();
								label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.packageName, 0));
								drawable = packageManager.getApplicationIcon(info.packageName);
							} catch (Throwable ignore) {
								// Ignore any exceptions
							}
						}
						if (ImageUtils.isEmpty(label)) {
							label = info.name;
						}
					}
					nameView.setText(label);
					iconView.setImageDrawable(drawable);
				}
			}

			@Override
			public final void onDismissed() {
				// Only the current popup finishes the activity: a chooser that was replaced, that
				// closes while the activity is in the background, or that was closed after a
				// launch does nothing.
				if (popup == this && ImagePickActivity.this.isInForeground() && !launched) {
					AppGlobals.getLogSink().info("(IMAGES) Finish #12");
					finish();
				}
			}

			@Override
			public final int getItemCount() {
				return activities.size();
			}
		};
		popup.createDialog(this, null);
		popup.applyWindowFlags();
		popup.show();
	}

	/**
	 * Continues the system camera flow once permission is granted, re-checking that the activity
	 * is alive. On refusal it shows the error when a rationale may be shown, else finishes; unlike
	 * onGalleryPermission, the rationale check happens now rather than being passed in.
	 */
	public static void onSystemCameraPermission(ImagePickActivity activity, PermissionHelper permissions) {
		if (permissions.isCameraEnabled()) {
			if (activity.isAlive()) {
				activity.openSystemCamera();
			}
		} else if (permissions.canShowRationale(activity)) {
			activity.showCameraPermissionError();
		} else {
			activity.finish();
		}
	}

	/**
	 * Here the gallery proceeds when storage access is granted. A rationale shows the storage error, and
	 * otherwise the activity finishes.
	 */
	public static void onGalleryPermission(ImagePickActivity activity, PermissionHelper permissions, Intent intent, boolean showRationale) {
		if (permissions.isStorageGranted()) {
			if (activity.isAlive()) {
				activity.startGalleryIntent(intent);
			}
		} else if (showRationale) {
			activity.showStoragePermissionError();
		} else {
			activity.finish();
		}
	}

	/**
	 * Camera-capture counterpart of onGalleryPermission: once access is granted it opens
	 * CameraCaptureActivity with the stored profileMode.
	 */
	public static void onCameraCapturePermission(ImagePickActivity activity, PermissionHelper permissions, boolean showRationale) {
		if (permissions.isCameraEnabled()) {
			if (activity.isAlive()) {
				activity.openCameraCapture(activity.profileMode);
			}
		} else if (showRationale) {
			activity.showCameraPermissionError();
		} else {
			activity.finish();
		}
	}

	/**
	 * Action of the menu's camera entry: a BROWSE_AND_EXTERNAL_CAMERA source goes through the
	 * camera-app picker, otherwise directCamera chooses between the default external camera and
	 * showCameraUnavailable.
	 */
	public static void handleCameraOption(ImagePickActivity activity, MediaPickerView callback, boolean directCamera) {
		if (callback.getSource() == AttachmentSource.BROWSE_AND_EXTERNAL_CAMERA) {
			activity.openSystemCamera();
		} else if (directCamera) {
			activity.openCameraApp(null, null);
		} else {
			activity.showCameraUnavailable();
		}
	}

	/**
	 * Retries openCameraApp with the same target once access is granted, else shows the error or
	 * finishes, as in onSystemCameraPermission.
	 */
	public static void onCameraAppPermission(ImagePickActivity activity, PermissionHelper permissions, String packageName, String className) {
		if (permissions.isCameraEnabled()) {
			if (activity.isAlive()) {
				activity.openCameraApp(packageName, className);
			}
		} else if (permissions.canShowRationale(activity)) {
			activity.showCameraPermissionError();
		} else {
			activity.finish();
		}
	}

	/**
	 * Decodes and EXIF-rotates the image at uri and hands it to the view with fromCapture and the
	 * measured rotation time, first saving it to the gallery when the setting is on. The finally
	 * block deletes the temp file on every path, including the return after success. On failure
	 * the title says resize if decoding had succeeded, else capture or open depending on
	 * fromCapture, and the view is reset.
	 */
	public static void processCapturedImage(ImagePickActivity activity, MediaPickerView callback, Uri uri) {
		// With no view left, the temp file is simply removed.
		if (callback == null) {
			activity.deleteTempFile();
			return;
		}
		if (AppState.getConfig().saveCameraPhotosEntry().getValue() && uri != null) {
			AppGlobals.getLogSink().info("(IMAGE) Saving image");
			if (ImageUtils.saveUriToGallery(AppGlobals.getAppContext(), uri, System.currentTimeMillis()) == null) {
				AppGlobals.getLogSink().info("(IMAGE) Failed to save image");
			}
		}
		boolean resized = false;
		try {
			Bitmap bitmap = ImageUtils.decodeDownscaled(uri, callback.getIndex());
			if (bitmap == null) {
				AppGlobals.getLogSink().error("(IMAGES) File cannot be decoded as image", null);
			} else {
				DelayMillis rotationTime = new DelayMillis();
				Matrix matrix = ImageUtils.getExifRotationMatrix(uri, rotationTime);
				resized = true;
				if (matrix != null) {
					try {
						Bitmap res = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
						if (res != null && bitmap != res) {
							bitmap.recycle();
							bitmap = res;
						}
					} catch (Throwable ex) {
						AppGlobals.getLogSink().error("(CAMERA) Error while creating bitmap with EXIF info: (" + ex.getClass().getName() + "; " + ex.getMessage() + ")", null);
					}
				}
				callback.onImageCaptured(bitmap, activity.fromCapture, rotationTime.get());
				return;
			}
		} catch (Throwable ex) {
			AppGlobals.getLogSink().error("(IMAGES) Failed to process image (" + ex.getClass().getName() + "; " + ex.getMessage() + ")", null);
		} finally {
			activity.deleteTempFile();
		}
		if (resized) {
			callback.setTitle(AppState.getLanguageManager().getString("profile_error_picture_resize"));
		} else if (activity.fromCapture) {
			callback.setTitle(AppState.getLanguageManager().getString("profile_error_picture_capture"));
		} else {
			callback.setTitle(AppState.getLanguageManager().getString("profile_error_picture_open"));
		}
		callback.reset();
	}

	/**
	 * Entry to the in-app camera: with permission it opens CameraCaptureActivity at once, else it
	 * requests access with the rationale flag read beforehand. Does nothing when the activity is
	 * not alive.
	 */
	public static void startCameraCapture(ImagePickActivity activity) {
		if (activity.isAlive()) {
			PermissionHelper permissions = AppGlobals.getPermissions();
			if (!permissions.isCameraEnabled()) {
				boolean showRationale = permissions.canShowRationale(activity);
				activity.requestCameraPermission(new ImagePickCallback(activity, permissions, showRationale));
			} else {
				activity.openCameraCapture(activity.profileMode);
			}
		}
	}

	/**
	 * Shows the gallery chooser once storage access is granted, else shows the storage error or
	 * finishes depending on the rationale flag passed in.
	 */
	public static void onGalleryChooserPermission(ImagePickActivity activity, PermissionHelper permissions, List<ResolveInfo> activities, Intent intent, boolean showRationale) {
		if (permissions.isStorageGranted()) {
			if (activity.isAlive()) {
				activity.showChooser(activities, intent);
			}
		} else if (showRationale) {
			activity.showStoragePermissionError();
		} else {
			activity.finish();
		}
	}

	/**
	 * This and the static methods below expose private operations and the popup to other classes
	 * through the activity passed in.
	 */
	public static void browseGallery(ImagePickActivity activity) {
		activity.openGallery(false);
	}

	static BaseDialog getPopup(ImagePickActivity activity) {
		return activity.popup;
	}

	static void launchCameraApp(ImagePickActivity activity, String packageName, String className) {
		activity.openCameraApp(packageName, className);
	}

	static void launchGalleryIntent(ImagePickActivity activity, Intent intent) {
		activity.startGalleryIntent(intent);
	}

	/**
	 * One chooser row; action stays null until set, and only an entry with an action is run
	 * directly when it is the only entry.
	 */
	static final class ChooserItem {
		String title;
		Drawable icon;
		ItemAction action;
		DismissListener onDismissListener;

		ChooserItem(String title, Drawable icon) {
			this.title = title;
			this.icon = icon;
			this.action = null;
			this.onDismissListener = null;
		}
	}

	interface DismissListener {
		void onDismiss();
	}

	interface ItemAction {
		void run();
	}
}
