/*
 * Shows a photo just taken or picked, full screen, and lets the user confirm it, cancel, retake,
 * pick another, crop, or place a caption over it. onCreate reads the options from the intent and
 * loads the bitmap from CameraResultStore under the cameraResult key. It then picks a layout from
 * the photo rotation or the screen orientation and wires the buttons. That key is shared with the
 * capture, picker and crop activities: onPause, openCropper and finishWithCode write the bitmap
 * back, and finishWithCode also stores the caption overlay and the result. finishWithCode acts at
 * most once, guarded by resultDecided, so most later handlers do nothing. The caption's position
 * lives in captionMarginTop, clamped to limits taken from the drawn image; in keyboard mode the up
 * and down buttons are rearranged after each layout pass.
 */
package com.seldezo.ui.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.camera.CameraResult;
import app.camera.CameraResultStore;
import app.camera.CaptionOverlay;
import androidx.core.math.MathUtils;
import app.chat.MultiActionRunnable;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import app.icons.IconTint;
import app.icons.Icons;
import threading.CameraHandler;
import events.Event;
import threading.ThreadUtils;
import threading.UiThreadHost;
import app.ui.AppGlobals;
import app.util2.DelayMillis;

import com.ibnux.banten.R;
import com.seldezo.ui.AttachmentSource;
import com.seldezo.ui.BitmapUtils;
import com.seldezo.ui.ClickDispatcher;
import com.seldezo.ui.ClickDispatcher4;
import com.seldezo.ui.ClientHolder;
import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.KeyboardUtils;
import com.seldezo.ui.MediaPickerView;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.ViewClickListener;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.camera.cropping.CameraCropActivity;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CameraPreviewActivity extends SeldezoActivityBase implements UiThreadHost {
    /**
     * Layout variant in use, chosen in onCreate. It decides which buttons become leadButton and
     * trailButton and is passed to the crop activity.
     */
    public enum Orientation {
        PORTRAIT,
        LANDSCAPE,
        REVERSE_LANDSCAPE,
        REVERSE_PORTRAIT
    }

    /**
     * Requested screen orientation constant set on the first onResume and forwarded to the crop
     * activity.
     */
    private int orientation;
    private Orientation layoutOrientation;
    private boolean profilePicture;
    private boolean backCamera;
    /**
     * Photo rotation in degrees from the intent. -1, the default when the extra is absent, makes
     * onResume follow the app's own screen orientation.
     */
    private int photoRotation;
    private boolean naturallyLandscape;
    private boolean fromLibrary;
    /**
     * Touch Y inside the caption at ACTION_DOWN, used only to tell a drag of more than 10 pixels
     * from a tap.
     */
    private float dragStartY = 0F;
    /**
     * Raw screen Y minus the caption's top margin at ACTION_DOWN, so a dragged caption keeps the
     * same offset under the finger.
     */
    private int touchOffsetY;
    private Bitmap bitmap;
    /**
     * Set only by confirm. It makes finishWithCode store the image, the caption overlay and a
     * result flagged true.
     */
    private boolean capturing;
    private ImageView takenImageView;
    private ImageButton galleryButton;
    private ImageButton retakeButton;
    private ImageButton closeButton;
    private ImageButton confirmButton;
    private ImageButton captionButton;
    private ImageButton upButton;
    private ImageButton downButton;

    /**
     * Buttons whose on-screen rectangles bound the caption in keyboard mode. onCreate picks them
     * per layoutOrientation, and positionCaption's layout listener reads them.
     */
    private ImageButton leadButton;
    private ImageButton trailButton;
    private RelativeLayout captionLayout;
    private CaptionView captionView;
    /**
     * Hidden twin of the caption editor. CaptionTextWatcher copies the caption text into it on
     * each change, and CaptionGrowListener reads its height to learn how tall the text needs to
     * be.
     */
    private CaptionView invisibleCaptionView;
    private ImageButton cropButton;

    private MediaPickerView pickerCallback;
    private CameraHandler cameraHelper;
    /**
     * Key into CameraResultStore, shared with the capture, picker and crop activities.
     */
    private String cameraResultKey;
    /**
     * True after the first onPause, so later resumes keep the orientation chosen on the first one.
     */
    private boolean paused;
    /**
     * Code given to the first finishWithCode call; it stays 0 until then.
     */
    private int resultCode;
    /**
     * launchingCamera and cropLaunched are set just before handing off to another activity, so
     * finishWithCode then stores no false result for the key.
     */
    private boolean launchingCamera;
    private boolean cropLaunched;
    /**
     * Set in onCreate when the stored image is not upright. onResume rotates library images once
     * and then clears it.
     */
    private boolean rotationPending;

    // direction of the last caption nudge
    private boolean movingUp;
    /**
     * True while the caption is being edited. It is cleared when the image view takes focus, and
     * onCaptionDrag uses it to decide whether caption touches are consumed.
     */
    private boolean captionFocused;
    private boolean dragging;
    /**
     * Whether the down button sits above the caption, or the up button below it. Each move is
     * applied once and undone only by its restore method.
     */
    private boolean buttonsMovedDown;
    private boolean captionMovedUp;
    /**
     * Allowed range for captionMarginTop in image-view pixels, computed by updateCaptionLimits.
     */
    private int topLimit;
    private int bottomLimit;
    /**
     * Screen-coordinate limits taken from the lead and trail buttons, computed after layout in
     * keyboard mode only.
     */
    private int captionBottomLimit;
    private int captionTopLimit;
    /**
     * Top margin of the caption layout in pixels. -1 means not placed yet, so showCaption centers
     * the caption on first use.
     */
    private int captionMarginTop = -1;
    /**
     * Set by the first finishWithCode. Most handlers check it, so no further action starts once
     * the outcome is chosen.
     */
    private boolean resultDecided;
    /**
     * False when the caption was opened while the caption button held focus. In that mode the up
     * and down buttons are shown, and the limits use the whole caption layout instead of just the
     * editor.
     */
    private boolean usingTouchscreen = true;
    /**
     * From the intent. It hides the gallery and caption buttons, and it turns off tap-to-caption
     * and the caption's focus handling.
     */
    private boolean profileOnly = false;
    /**
     * Where the last unconsumed touch went down. ACTION_UP uses it to test the tap and to place
     * the caption at the tap.
     */
    private float touchDownX;
    private float touchDownY;

    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // set full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The feature request and window flags come before super.onCreate and setContentView,
        // because requestWindowFeature fails once content has been added.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        // handle options
        profilePicture = getIntent().getBooleanExtra("profilePicture", false);
        backCamera = getIntent().getBooleanExtra("backCamera", false);
        photoRotation = getIntent().getIntExtra("photoRotation", -1);
        naturallyLandscape = getIntent().getBooleanExtra("naturallyLandscape", false);
        cameraResultKey = getIntent().getStringExtra("cameraResult");
        profileOnly = getIntent().getBooleanExtra("profileOnly", false);

        log.info("(CAMERA) CameraPreviewActivity opening - photoRotation: " + photoRotation + ", naturallyLandscape: " + naturallyLandscape + ", profilePicture: " + profilePicture);

        final Orientation reversePortrait = Orientation.REVERSE_PORTRAIT;
        final Orientation reverseLandscape = Orientation.REVERSE_LANDSCAPE;
        final Orientation landscape = Orientation.LANDSCAPE;
        final Orientation portrait = Orientation.PORTRAIT;
        CameraResult stored = CameraResultStore.get(cameraResultKey);
        int layout = R.layout.activity_camera_preview;
        // A library image follows photoRotation: 0 gives portrait, 90 landscape, 180 reverse
        // portrait and 270 reverse landscape, the same in both naturallyLandscape branches. Any
        // other value, such as the default -1, leaves layoutOrientation null with the portrait
        // layout.
        if (stored != null && stored.isFromLibrary()) {
            final int rotation = photoRotation;
            if (naturallyLandscape) {
                if (rotation == 90) {
                    layoutOrientation = landscape;
                    layout = R.layout.activity_camera_preview_landscape;
                } else if (rotation == 270) {
                    layoutOrientation = reverseLandscape;
                    layout = R.layout.activity_camera_preview_reverse_landscape;
                } else if (rotation == 0) {
                    layoutOrientation = portrait;
                    layout = R.layout.activity_camera_preview;
                } else if (rotation == 180) {
                    layoutOrientation = reversePortrait;
                    layout = R.layout.activity_camera_preview_reverse_portrait;
                }
            } else {
                if (rotation == 0) {
                    layoutOrientation = portrait;
                    layout = R.layout.activity_camera_preview;
                } else if (rotation == 180) {
                    layoutOrientation = reversePortrait;
                    layout = R.layout.activity_camera_preview_reverse_portrait;
                } else if (rotation == 270) {
                    layoutOrientation = reverseLandscape;
                    layout = R.layout.activity_camera_preview_reverse_landscape;
                } else if (rotation == 90) {
                    layoutOrientation = landscape;
                    layout = R.layout.activity_camera_preview_landscape;
                }
            }
        } else {
            // A camera image follows the app's current screen orientation. Reverse portrait uses
            // the plain portrait layout, and an unlisted value leaves layoutOrientation null.
            int sys = SeldezoBaseApplication.getInstance().getScreenOrientation();
            if (sys == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                layoutOrientation = portrait;
                layout = R.layout.activity_camera_preview;
            } else if (sys == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                layoutOrientation = portrait;
                layout = R.layout.activity_camera_preview;
            } else if (sys == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                layoutOrientation = landscape;
                layout = R.layout.activity_camera_preview_landscape;
            } else if (sys == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                layoutOrientation = reverseLandscape;
                layout = R.layout.activity_camera_preview_reverse_landscape;
            }
        }

        setContentView(layout);

        // setup views

        takenImageView = (ImageView)findViewById(R.id.takenImageView);
        // The image view must be focusable so focus can move off the caption onto it. Taking that
        // focus ends caption editing through onCaptionFocusLost.
        takenImageView.setFocusableInTouchMode(true);
        takenImageView.setFocusable(true);
        takenImageView.setOnFocusChangeListener((view, hasFocus) -> onCaptionFocusLost(this, hasFocus));

        captionLayout = (RelativeLayout)findViewById(R.id.captionLayout);
        captionView = (CaptionView)findViewById(R.id.captionView);
        // The caption handles its own touches so it can be dragged and tapped; see onCaptionDrag.
        captionView.setOnTouchListener((view, event) -> onCaptionDrag(this, event));
        // This callback moves focus to the image through focusTakenImage, which decides whether
        // editing ends.
        captionView.setOnEditTextImeBackListener(() -> focusTakenImage(this));
        captionView.setOnEditorActionListener((view, actionId, event) -> onCaptionEditorAction(this, view, actionId));
        captionView.setOnFocusChangeListener((view, hasFocus) -> onCaptionFocusChanged(this, view, hasFocus));
        // The watcher mirrors the text into invisibleCaptionView and moves the caption when its
        // line count changes.
        captionView.addTextChangedListener(new CaptionTextWatcher(this));
        invisibleCaptionView = (CaptionView)findViewById(R.id.invisibleCaptionView);
        // On return from the cropper, the caption state arrives in intent extras and needs
        // measured views. The restore therefore waits for a layout pass unless the content view
        // already has a size. The listener passes itself to restoreFromCrop, which removes it, so
        // the restore runs once.
        if(getIntent().getBooleanExtra("comingFromCrop", false)) {
            final View contentView = findViewById(android.R.id.content);

            if(contentView.getWidth() > 0 && contentView.getHeight() > 0) {
                restoreFromCrop(null, contentView);
            } else {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            runRestoreFromCrop(CameraPreviewActivity.this, this, contentView);
                        }
                    });
            }
        }
        upButton = (ImageButton)findViewById(R.id.upButton);
        upButton.setOnClickListener(view -> nudgeCaptionUp(this));
        downButton = (ImageButton)findViewById(R.id.downButton);
        downButton.setOnClickListener(view -> nudgeCaptionDown(this));
        closeButton = (ImageButton)findViewById(R.id.previewCloseButton);
        closeButton.setOnClickListener(view -> onCancelClicked(this));
        galleryButton = (ImageButton)findViewById(R.id.previewGalleryButton);
        // Without a camera the gallery button gets no click listener and is hidden; profileOnly
        // hides it as well.
        if (!DeviceInfo2.hasCamera()) {
            galleryButton.setVisibility(View.GONE);
        } else {
            galleryButton.setOnClickListener(view -> onGalleryClicked(this));
        }
        if (profileOnly) {
            galleryButton.setVisibility(View.GONE);
        }
        confirmButton = (ImageButton)findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(view -> onConfirmClicked(this));
        retakeButton = (ImageButton)findViewById(R.id.retakeButton);
        retakeButton.setOnClickListener(new ClickDispatcher(this, 1));
        captionButton = (ImageButton)findViewById(R.id.captionButton);
        if (profileOnly) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            captionButton.setVisibility(View.INVISIBLE);
        }
        captionButton.setOnClickListener(new ViewClickListener(this, 2));
        cropButton = (ImageButton)findViewById(R.id.cropButton);
        cropButton.setOnClickListener(new ClickDispatcher4(this, 3));

        updateCropVisibility();

        // grab the image
        cameraHelper = new CameraHandler(this);
        // A missing result or bitmap cancels at once. onCreate then returns early, so
        // pickerCallback stays null and no focus update is queued, while resultDecided makes later
        // handlers no-ops.
        CameraResult result = CameraResultStore.get(cameraResultKey);
        if (result == null) {
            log.error("(CAMERA) Image was null");
            finishWithCode(RESULT_CANCELED);
            return;
        }
        // For a profile picture not taken from the library, rotateForProfile returns the image
        // passed through BitmapUtils.tint with the app tint color.
        bitmap = rotateForProfile(result.getBitmap(), result.isFromLibrary());
        if (bitmap == null) {
            log.error("(CAMERA) Bitmap was null");
            finishWithCode(RESULT_CANCELED);
            return;
        }
        fromLibrary = result.isFromLibrary();

        // The rotation itself is deferred to onResume, which applies it only to library images.
        rotationPending = !result.isUpright();

        // keep the image
        takenImageView.setImageBitmap(bitmap);

        // position the buttons
        if (layoutOrientation == reversePortrait) {
            leadButton = retakeButton;
            trailButton = closeButton;
        } else if (layoutOrientation == reverseLandscape) {
            leadButton = closeButton;
            trailButton = galleryButton;
        } else if (layoutOrientation == landscape) {
            leadButton = captionButton;
            trailButton = retakeButton;
        } else if (layoutOrientation == portrait) {
            leadButton = galleryButton;
            trailButton = captionButton;
        }

        // update the icons
        updateButtonIcons();

        // This adapter is handed to ImagePickActivity.launch and used by onActivityResult. Most
        // members return fixed values; the ones with behavior forward to this activity or to its
        // camera handler.
        pickerCallback = new MediaPickerView() {
            @Override
            public boolean isBusy() {
                return false;
            }

            @Override
            public void setEnabled(boolean isBusy) {
                CameraPreviewActivity.this.setBusy(isBusy);
            }

            @Override
            public boolean isOpen() {
                return false;
            }

            @Override
            public Activity getActivity() {
                return CameraPreviewActivity.this;
            }

            @Override
            public int getIndex() {
                // This value is the second argument to ImageUtils.decodeDownscaled for gallery
                // picks. It is 960 for profile pictures. Otherwise it is 320 * 3 / 2 = 480 when
                // the client's image quality is 0, and 1280 * 3 / 2 = 1920 for any other quality.
                if (isProfilePicture(CameraPreviewActivity.this)) {
                    return 960;
                }
                return (ClientHolder.getClient().getImageQuality() == 0 ? 320 : 1280) * 3 / 2;
            }

            @Override
            public AttachmentSource getSource() {
                return AttachmentSource.BROWSE;
            }

            @Override
            public boolean isCapturing() {
                return true;
            }

            @Override
            public boolean onImageCaptured(@NotNull Bitmap bitmap, boolean fromCamera, long ts) {
                // The bitmap is posted to the camera handler's queue. After onDestroy the handler
                // is null, so the capture is refused with false.
                Handler handler = getCameraHandler(CameraPreviewActivity.this);
                if (handler == null) {
                    return false;
                }
                handler.post(new PreviewBitmapRunnable(CameraPreviewActivity.this, bitmap));
                return true;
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
            public CharSequence getItemText(int position) {
                return null;
            }

            @Nullable
            @Override
            public Drawable getItemIcon(int position) {
                return null;
            }

            @Override
            public void setSelection(int index) {
            }

            @Override
            public CharSequence getTitle() {
                return AppState.getLanguageManager().getString("select_image");
            }

            @Override
            public void setTitle(@NotNull CharSequence title) {
                // Titles are shown as a toast; onActivityResult uses this to report a failed pick.
                showToastText(title);
            }

            @Override
            public boolean onKeyEvent(@NotNull Event evt) {
                return false;
            }

            @Override
            public void reset() {
            }
        };

        scheduleFocusUpdate();
    }

    @Override
    protected final void onDestroy() {
        // Drops the references to the image view, bitmap and handler. The bitmap is not recycled
        // here, since onPause may have put the same object into CameraResultStore.
        super.onDestroy();
        log.info("(CAMERA) CameraPreviewActivity destroyed");
        if (takenImageView != null) {
            takenImageView.setImageDrawable(null);
            takenImageView = null;
        }
        bitmap = null;
        cameraHelper = null;
    }

    public final void runOnUi(Runnable task) {
        ThreadUtils.runOnUiThread(this, task);
    }

    @Override
    public final void handleMessage(Message msg) {
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Clearing focus first lets onCaptionFocusChanged close the keyboard, and hide an empty
        // caption, before the activity goes to the background.
        captionView.clearFocus();

        paused = true; // flag we have completed pause

        // Unless the outcome is already chosen, the current bitmap is saved under the key. That
        // includes a rotated or newly picked image, so onNewIntent or a new onCreate can load it
        // again.
        if (!resultDecided && bitmap != null) {
            CameraResultStore.put(cameraResultKey, new CameraResult(bitmap, true, fromLibrary));
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();

        UiUtils.hideSystemUi(this);

        CameraResultStore.get(cameraResultKey);

        // have we already been paused once?
        if (!paused) {
            // no: this is our first ever resume, so set the orientation
            KeyboardUtils.hideKeyboard(this);
            // On the first resume photoRotation is mapped to a requested orientation. 0 gives
            // portrait, 90 landscape, 180 reverse portrait and 270 reverse landscape. -1 gives the
            // app's own orientation, and any other value stays portrait.
            int sys = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            int result = photoRotation;
            if (result == 0) {
                sys = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (result == 90) {
                sys = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (result == 180) {
                sys = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (result == 270) {
                sys = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (result == -1) {
                sys = SeldezoBaseApplication.getInstance().getScreenOrientation();
            }
            setRequestedOrientation(sys);
            orientation = sys;
        }
        // A library image with a right-angle rotation is turned by minus that angle; for example
        // 90 becomes -90, which swaps width and height. The flag is cleared in every case, so this
        // runs at most once. If createBitmap throws, the unrotated image stays shown.
        if (rotationPending) {
            if (takenImageView != null && this.bitmap != null && fromLibrary) {
                int rotation = photoRotation;
                if (rotation == 90 || rotation == 180 || rotation == 270) {
                    log.info("(CAMERA) Rotating bitmap " + (-photoRotation) + " degrees to display in portrait");
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-photoRotation);
                    try {
                        Bitmap rotated = Bitmap.createBitmap(this.bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        this.bitmap = rotated;
                        takenImageView.setImageBitmap((rotated));
                    } catch (Throwable ex) {
                        log.error("(CAMERA) Error rotating bitmap", ex);
                    }
                }
            }
            rotationPending = false;
        }
    }

    /**
     * Ends the preview with RESULT_OK. Moving focus from the caption to the image first runs
     * onCaptionFocusLost and the caption's focus-change handler. clearComposingText removes
     * composing spans, so the caption drawn into a bitmap in finishWithCode carries no composing
     * underline. capturing makes finishWithCode save the image and the caption.
     */
    private void confirm() {
        if (resultDecided) {
            return;
        }
        if (captionFocused) {
            takenImageView.requestFocus();
        }
        captionView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        captionView.clearComposingText();
        capturing = true;
        finishWithCode(RESULT_OK);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK key or remapped volume keys
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Runnable action = () -> onBackAction(this);
            // From API 30 on, back always cancels. On older versions it cancels only when this
            // activity is the root of its task; otherwise the key is consumed and nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                action.run();
            } else {
                if (isTaskRoot()) {
                    action.run();
                }
            }
            return true; // is handled
        }
        // Volume keys confirm the image, and consuming them keeps the system volume unchanged.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            confirm();
            return true; // handled
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are consumed too, matching onKeyDown, so the system never sees
        // either half of the press.
        if(!((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))) {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * On a new intent the image is reloaded from the store under the existing key. Missing data
     * leaves the current image in place. showBitmap resets the caption and clears fromLibrary.
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // restore from the result store
        CameraResult camera = CameraResultStore.get(cameraResultKey);
        if (camera == null) {
            log.error("(CAMERA) CameraImage was null");
            return;
        }
        Bitmap image = camera.getBitmap();
        if (image == null) {
            log.error("(CAMERA) CameraImage bitmap was null");
            return;
        }
        showBitmap(image);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled, so a cancelled gallery pick leaves the current
        // image shown.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_PICTURE) {
                if (intent != null) {
                    log.info("(CAMERA) onActivityResult: handling image pick from gallery");
                    Uri imageUri = intent.getData();
                    if (imageUri == null) {
                        log.error("(CAMERA) Unable to acquire image");
                    } else {
                        // pickerCallback is null only when onCreate returned early.
                        MediaPickerView picker = pickerCallback;
                        if (picker != null) {
                            boolean decoded = false;
                            boolean shown = false;
                            try {
                                // The pick is decoded with the bound from picker.getIndex, and
                                // then the file's EXIF rotation is applied. The unrotated image is
                                // kept if the rotated copy cannot be made.
                                Bitmap image = ImageUtils.decodeDownscaled(
                                        imageUri,
                                        picker.getIndex());
                                if (image != null) {
                                    // apply the EXIF rotation of the picked file
                                    Matrix orientation = ImageUtils.getExifRotationMatrix(imageUri, new DelayMillis());
                                    decoded = true;
                                    if (orientation != null) {
                                        try {
                                            Bitmap rotated =
                                                    Bitmap.createBitmap(
                                                            image, 0, 0, // source X Y
                                                            image.getWidth(), image.getHeight(), // source W H
                                                            orientation,                // matrix
                                                            true); // filter
                                            // createBitmap can return its source unchanged, so the
                                            // source is recycled only when a separate copy was
                                            // made.
                                            if ((rotated != null) && (image != rotated)) {
                                                image.recycle();
                                                image = rotated;
                                            }
                                        } catch (Throwable ignored) {
                                            log.error("(CAMERA) Error while creating bitmap with EXIF info: (" + ignored.getClass().getName() + "; " + ignored.getMessage() + ")");
                                        }
                                    }
                                    // the picked image may be the same as the camera image (!)
                                    if (bitmap != image) {
                                        showBitmap(image);
                                    }
                                    shown = true;
                                } else {
                                    log.error("(CAMERA) File cannot be decoded as image");
                                }
                            } catch (Throwable e) {
                                log.error("(CAMERA) Failed to process image (" + e.getClass().getName() + "; " + e.getMessage() + ")");
                            }
                            // decoded becomes true once the file decodes, so a later failure shows
                            // the resize message and an undecodable file shows the open message.
                            // In both cases the gallery is reopened if a pending intent exists.
                            if (!shown) {
                                String msg = decoded
                                        ? AppState.getLanguageManager().getString("profile_error_picture_resize")
                                        : AppState.getLanguageManager().getString("profile_error_picture_open");
                                picker.setTitle(msg);
                                Intent pickIntent = ImagePickActivity.pendingGalleryIntent;
                                if (pickIntent != null) {
                                    startActivityForResult(pickIntent, REQ_PICTURE);
                                }
                            }
                        }
                    }
                } else {
                    // An OK result with no data, or one for another request code, cancels the
                    // preview.
                    finishWithCode(RESULT_CANCELED);
                }
            } else {
                finishWithCode(RESULT_CANCELED);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The activity receives only touches that no view consumed, such as taps on the image.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (profileOnly) {
            return super.onTouchEvent(event);
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // With the caption visible, a tap that started outside it ends editing, and
                // nothing else happens.
                if (!(captionView.getVisibility() == View.INVISIBLE) ) {
                    if(!UiUtils.isPointInView(touchDownX, touchDownY, captionView)) {
                        captionView.clearFocus();
                    }
                    break;
                }
                if (resultDecided) {
                    break;
                }
                // With the caption hidden, a tap whose down point lies from topLimit to
                // bottomLimit plus the caption height opens it there. For example, with limits 300
                // and 1200 and a 100-pixel caption, down points from 300 to 1300 qualify.
                updateCaptionLimits();
                if (bottomLimit + captionView.getHeight() >= touchDownY && touchDownY >= topLimit) {
                    showCaption(true, false, false);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final void finish() {
        super.finish();
        log.info("(CAMERA) CameraPreviewActivity finishing");
    }

    /**
     * Any requested theme is replaced by the black fullscreen style, with night mode switched off.
     */
    @Override
    public final void setTheme(int resid) {
        setNightMode(false);
        super.setTheme(R.style.Fullscreen_Black);
    }

    /**
     * Records the outcome and finishes; only the first call does anything. A confirmed capture
     * also saves the visible caption as an image overlay positioned in bitmap pixels.
     */
    private void finishWithCode(int resultCode) {
        if (resultDecided) {
            return;
        }
        resultDecided = true;

        this.resultCode = resultCode;

        if (capturing && captionView.getVisibility() == View.VISIBLE) {
            int[] bounds = UiUtils.getDrawnImageBounds(takenImageView);
            // The caption margin goes from view pixels to bitmap pixels: subtract the drawn
            // image's top (bounds[1]), then scale by bitmap height over drawn height (bounds[3]).
            // For example, margin 500, top 200, drawn height 1000 and bitmap height 3000 give 3000
            // * 300 / 1000 = 900. The zero check avoids dividing by an empty drawn height.
            if (bounds != null && bounds[3] != 0) {
                // convert the caption position from view to bitmap coordinates
                captionMarginTop -= bounds[1];
                captionMarginTop = bitmap.getHeight() * captionMarginTop / bounds[3];
            }
            Bitmap captionImage = null;
            if (captionView != null) {
                View view = captionView;
                int w = view.getWidth();
                int h = view.getHeight();
                // A view that has not been measured has zero size and cannot back a bitmap. In
                // that case no overlay is stored and only an error is logged.
                if ((w >= 1) && (h >= 1)) {
                    captionImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(captionImage);
                    view.draw(canvas);
                    canvas.setBitmap(null);
                }
            }
            if (captionImage == null) {
                log.error("(CAMERA) Failed to capture view content in a bitmap");
            } else {
                CaptionOverlay captionCameraResult = new CaptionOverlay(captionImage, captionMarginTop);
                CameraResultStore.putCaption(cameraResultKey, captionCameraResult);
            }
        }

        // A confirmed image is written back with a result flagged true. Any other outcome stores a
        // false result, unless the camera or the cropper was just launched for this key.
        if (capturing) {
            CameraResult cameraResult = new CameraResult(bitmap, true, fromLibrary);
            CameraResultStore.put(cameraResultKey, cameraResult);
            CameraResultStore.setResult(cameraResultKey, true, resultCode);
        } else if (!launchingCamera && !cropLaunched) {
            CameraResultStore.setResult(cameraResultKey, false, resultCode);
        }
        finish();
    }

    /**
     * Returns the caption text, or an empty string when the editor or its text is missing, so
     * callers never get null.
     */
    @NotNull
    private String getCaptionText() {
        CaptionView editor = captionView;
        if (editor == null) {
            return "";
        }

        Editable e = editor.getText();
        String text;
        if (e == null) {
            return "";
        }
        text = e.toString();
        if (text == null) {
            return "";
        }
        return text;
    }

    /**
     * The crop button is hidden, keeping its space, only for a profile picture that came from the
     * library.
     */
    private void updateCropVisibility() {
        boolean hidden = profilePicture && fromLibrary;
        cropButton.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * For a profile picture whose source is not the library, returns the input passed through
     * BitmapUtils.tint with the app tint color, or the input when that gives null. Every other
     * case returns the input unchanged, and null input returns null.
     */
    private Bitmap rotateForProfile(Bitmap input, boolean profile) {
        if (input == null) {
            return null;
        }

        if (!profile && profilePicture) {
            Bitmap bmp = BitmapUtils.tint(input, AppGlobals.getInstance().getTintColor());

            if (bmp == null) {
                return input;
            }

            return bmp;
        }

        return input;
    }

    /**
     * Replaces the shown image with a new one and resets the caption, which is hidden and emptied.
     * fromLibrary is cleared, so the gallery button shows the camera icon and opens the camera;
     * then the crop button and focus are refreshed. It does nothing once onDestroy has released
     * the image view.
     */
    private void showBitmap(Bitmap image) {
        if (takenImageView == null) {
            return;
        }

        hideCaptionViews();
        captionView.setText("");

        fromLibrary = false;
        bitmap = rotateForProfile(image, false);
        takenImageView.setImageBitmap(bitmap);
        log.info("(CAMERA) Image chosen from library");

        updateButtonIcons();
        updateCropVisibility();
        scheduleFocusUpdate();
    }

    /**
     * The caption text is kept; only callers such as showBitmap empty it. Clearing focus also runs
     * onCaptionFocusChanged if the caption had focus.
     */
    private void hideCaptionViews() {
        captionLayout.setVisibility(View.INVISIBLE);
        captionView.setVisibility(View.INVISIBLE);
        upButton.setVisibility(View.INVISIBLE);
        downButton.setVisibility(View.INVISIBLE);
        captionView.clearFocus();
    }

    /**
     * The focus update runs 100 ms later on the app's UI runner rather than at once.
     */
    private void scheduleFocusUpdate() {
        AppState.getUiRunner().postDelayed(new MultiActionRunnable(this, 3), 100);
    }

    /**
     * The focus goes to the confirm button (scheduleFocusUpdate runs it once the caption is set).
     */
    public void focusConfirmButton() {
        if (confirmButton != null) {
            confirmButton.requestFocus();
        }
    }

    /**
     * The gallery icon follows fromLibrary: a folder for library images and a camera otherwise,
     * matching what onGalleryClicked opens. It must be called again whenever fromLibrary changes.
     */
    private void updateButtonIcons() {
        Icons.setDrawableForSize(confirmButton, "ic_accept", IconTint.WHITE_WITH_SHADOW, UiUtils.getDimensionPixelSize(R.dimen.camera_button_icon_size));
        Icons.setDrawableForStyle(galleryButton, fromLibrary ? "ic_folder" : "ic_camera", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(closeButton, "ic_cancel", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(retakeButton, "ic_replay", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(captionButton, "ic_comment_text", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(cropButton, "ic_crop_image", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(upButton, "ic_move_crop_up", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(downButton, "ic_move_crop_down", IconTint.WHITE_WITH_SHADOW);
    }

    /**
     * Sets the allowed range for captionMarginTop from the drawn image. topLimit is the image's
     * top in the view. bottomLimit is the view height minus that top minus the caption's height,
     * using the whole caption layout in keyboard mode. With view height 1600, image top 300 and a
     * 100-pixel caption, the range is 300 to 1200. The old limits stay when bounds are
     * unavailable.
     */
    private void updateCaptionLimits() {
        if (takenImageView == null || captionView == null || captionLayout == null) {
            return;
        }

        int[] bounds = UiUtils.getDrawnImageBounds(takenImageView);
        if (bounds == null) {
            return;
        }

        if (usingTouchscreen) {
            bottomLimit = takenImageView.getHeight() - bounds[1] - captionView.getHeight();
        } else {
            bottomLimit = takenImageView.getHeight() - bounds[1] - captionLayout.getHeight();
        }

        topLimit = bounds[1];
    }

    /**
     * Puts the up button below the caption, left of the down button, once until restoreUpButton
     * undoes it. Outside the initial setup, the caption also moves down by |up button height - 10|
     * pixels, which is 38 for a 48-pixel button. addRule with 0 removes a rule, which drops the
     * old end alignment and the caption's own rules.
     */
    static void moveCaptionButtonsUp(CameraPreviewActivity activity, boolean initialSetup) {
        if(!activity.captionMovedUp) {
            activity.captionMovedUp = true;

            if(!initialSetup) {
                activity.captionMarginTop += (int) Math.abs(activity.upButton.getHeight() - 10.0F);
            }
            RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams) activity.captionLayout.getLayoutParams();
            captionLayoutParams.topMargin = activity.captionMarginTop;
            activity.captionLayout.setLayoutParams(captionLayoutParams);
            activity.captionLayout.invalidate();

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.upButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.BELOW, activity.captionView.getId());
            params.addRule(RelativeLayout.LEFT_OF, activity.downButton.getId());
            RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) activity.captionView.getLayoutParams();
            captionParams.addRule(RelativeLayout.BELOW, 0);
            captionParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            activity.upButton.setLayoutParams(params);
            activity.upButton.invalidate();
            activity.captionView.setLayoutParams(captionParams);
            activity.captionView.invalidate();
        }
    }

    /**
     * Undoes moveCaptionButtonsUp. It shifts the caption back up by the same |height - 10| amount,
     * pins the up button to the end edge again, and puts the caption below it, centered
     * vertically.
     */
    static void restoreUpButton(CameraPreviewActivity activity) {
        activity.captionMarginTop -= (int) Math.abs(activity.upButton.getHeight() - 10.0F);
        RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams) activity.captionLayout.getLayoutParams();
        captionLayoutParams.topMargin = activity.captionMarginTop;
        activity.captionLayout.setLayoutParams(captionLayoutParams);
        activity.captionLayout.invalidate();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.upButton.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, 0);
        params.addRule(RelativeLayout.LEFT_OF, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) activity.captionView.getLayoutParams();
        captionParams.addRule(RelativeLayout.BELOW, activity.upButton.getId());
        captionParams.addRule(RelativeLayout.CENTER_VERTICAL);

        activity.captionMovedUp = false;

        activity.upButton.setLayoutParams(params);
        activity.upButton.invalidate();

        activity.captionView.setLayoutParams(captionParams);
        activity.captionView.invalidate();
    }

    /**
     * Moves the down button above the caption, left of the up button, once until restoreDownButton
     * puts it back below the caption at the end edge.
     */
    static void moveDownButtonAboveCaption(CameraPreviewActivity activity) {
        if(!activity.buttonsMovedDown) {
            activity.buttonsMovedDown = true;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.downButton.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ABOVE, activity.captionView.getId());
            params.addRule(RelativeLayout.LEFT_OF, activity.upButton.getId());

            activity.downButton.setLayoutParams(params);
            activity.downButton.invalidate();
        }
    }

    static void restoreDownButton(CameraPreviewActivity activity) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.downButton.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, 0);
        params.addRule(RelativeLayout.LEFT_OF, 0);
        params.addRule(RelativeLayout.BELOW, activity.captionView.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        activity.buttonsMovedDown = false;

        activity.downButton.setLayoutParams(params);
        activity.downButton.invalidate();
    }

    /**
     * Shows the caption editor centered on the tap, at the image view's middle the first time, or
     * at the saved margin. Unless restoring from the crop screen, the mode comes from focus:
     * keyboard mode when the caption button holds focus. A margin coming back from the crop screen
     * is applied without clamping.
     */
    private void showCaption(boolean showAtTouchEvent, boolean comingFromCrop, boolean fromRestore) {
        if(!fromRestore) {
            usingTouchscreen = getCurrentFocus() != captionButton;
        }
        captionFocused = true;

        // Only keyboard mode shows the up and down nudge buttons.
        upButton.setVisibility(usingTouchscreen ? View.INVISIBLE : View.VISIBLE);
        downButton.setVisibility(!usingTouchscreen ? View.VISIBLE : View.INVISIBLE);

        if(!comingFromCrop) {
            if(showAtTouchEvent) {
                // The caption is centered on the tap: a tap at 600 with an 80-pixel caption gives
                // 560 before clamping.
                captionMarginTop = (int) touchDownY - captionView.getHeight() / 2;
            } else if(captionMarginTop == -1) {
                if(usingTouchscreen) {
                    captionMarginTop = takenImageView.getHeight() / 2 - captionView.getHeight() / 2;
                } else {
                    captionMarginTop = takenImageView.getHeight() / 2 - captionLayout.getHeight() / 2;
                }
            }
        }

        RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
        int[] bounds = UiUtils.getDrawnImageBounds(takenImageView);

        updateCaptionLimits();

        if(!comingFromCrop) {
            captionMarginTop = MathUtils.clamp(captionMarginTop, topLimit, bottomLimit);
        }

        if (bounds != null) {
            // The caption area is made as wide as the drawn image.
            captionLayoutParams.width = bounds[2];
        }

        captionLayoutParams.topMargin = captionMarginTop;
        captionLayout.setLayoutParams(captionLayoutParams);
        captionLayout.setVisibility(View.VISIBLE);
        captionView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies the caption state the cropper sent back in extras, keeping the current values
     * where an extra is absent.
     */
    private void restoreFromCrop(final ViewTreeObserver.OnGlobalLayoutListener previous, View contentView) {
        String captionText = getIntent().getStringExtra("captionText");
        if(!ImageUtils.isEmpty(captionText)) {
            captionView.setText(captionText);
        }
        usingTouchscreen = getIntent().getBooleanExtra("usingTouchscreen", usingTouchscreen);
        captionMarginTop = getIntent().getIntExtra("captionMarginTop", captionMarginTop);

        // After the next layout pass, touch mode gives focus to the image. Keyboard mode gives it
        // to the confirm button and places the caption with initialSetup, so the nudge buttons are
        // arranged. The listener then removes itself.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CameraPreviewActivity activity = CameraPreviewActivity.this;
                if(getTakenImageView(activity) == null) {
                    return;
                }

                if(isUsingTouchscreen(activity)) {
                    getTakenImageView(activity).requestFocus();
                } else {
                    getConfirmButton(activity).requestFocus();
                    positionCaptionAt(activity, getCaptionMarginTop(activity), true);
                }

                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if(getIntent().getIntExtra("captionVisibility", View.INVISIBLE) == View.VISIBLE) {
            showCaption(false, true, true);
        }

        // Removes the listener that called this from onCreate, so the restore runs only once.
        if(previous != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(previous);
        }
    }

    /**
     * Toggles the caption; hiding keeps its text.
     */
    public static void onCaptionTapped(CameraPreviewActivity activity) {
        if (activity.resultDecided) {
            return;
        }
        boolean captionVisible = activity.captionView.getVisibility() == View.VISIBLE;
        if(captionVisible) {
            activity.hideCaptionViews();
        } else {
            activity.showCaption(false, false, false);
        }
    }

    /**
     * Handles touches on the caption editor. The return value decides whether the editor itself
     * still sees the event.
     */
    public static boolean onCaptionDrag(CameraPreviewActivity activity, MotionEvent event) {
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activity.dragStartY = event.getY();
                activity.touchOffsetY = rawY - ((RelativeLayout.LayoutParams) activity.captionLayout.getLayoutParams()).topMargin;
                break;
            case MotionEvent.ACTION_UP:
                // A release without a drag starts editing. captionFocused becomes true before the
                // return below, so the editor also receives this release.
                if(!activity.dragging) {
                    activity.captionView.requestFocus();
                    activity.captionFocused = true;
                }
                activity.dragging = false;
                break;
            // Moves of more than 10 pixels drag the caption while keeping the press offset. For
            // example, margin 400 with the finger at raw 900 gives offset 500, so a finger at 950
            // puts the margin at 450 before clamping.
            case MotionEvent.ACTION_MOVE:
                if (activity.resultDecided) {
                    return false;
                }
                if (Math.abs(activity.dragStartY - event.getY()) > 10.0f) {
                    activity.dragging = true;
                    activity.positionCaption(rawY - activity.touchOffsetY, false);
                }
                break;
            default:
                break;
        }
        // While the caption is not being edited the event is consumed, so drags do not reach the
        // editor; once editing, it gets touches normally.
        return !activity.captionFocused;
    }

    static void positionCaptionAt(CameraPreviewActivity activity, int y, boolean initialSetup) {
        activity.positionCaption(y, initialSetup);
    }

    /**
     * Each nudge moves the caption 10 pixels. movingUp is set first because positionCaption's
     * layout listener uses it to choose which button to move or restore.
     */
    public static void nudgeCaptionDown(CameraPreviewActivity activity) {
        activity.movingUp = false;
        activity.positionCaption((int) (activity.captionMarginTop + 10.0F), false);
    }

    public static void nudgeCaptionUp(CameraPreviewActivity activity) {
        activity.movingUp = true;
        activity.positionCaption((int) (activity.captionMarginTop - 10.0F), false);
    }

    /**
     * Clamps y into the image limits and applies it as the caption's top margin. In keyboard mode
     * a one-shot layout listener then fits the nudge buttons around the caption's new screen
     * position.
     */
    private void positionCaption(int y, final boolean initialSetup) {
        updateCaptionLimits();
        captionMarginTop = MathUtils.clamp(y, topLimit, bottomLimit);
        RelativeLayout.LayoutParams captionLayoutParams = (RelativeLayout.LayoutParams) captionLayout.getLayoutParams();
        captionLayoutParams.topMargin = captionMarginTop;
        captionLayout.setLayoutParams(captionLayoutParams);

        if(!usingTouchscreen) {
            // rearrange the up/down buttons once the caption has been laid out at its new place
            captionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    CameraPreviewActivity activity = CameraPreviewActivity.this;
                    // removeOnGlobalLayoutListener throws IllegalStateException when this observer
                    // is no longer alive; that case is ignored.
                    try {
                        getCaptionLayout(activity).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (IllegalStateException ignored) {
                    }
                    int bounds[] = UiUtils.getDrawnImageBounds(getTakenImageView(activity));
                    Rect screenViewRect = new Rect();
                    // The caption may go down to the trail button's top or to the view height
                    // minus the image top, whichever is smaller. It may go up to the lead button's
                    // bottom or the image top, whichever is larger.
                    getTrailButton(activity).getGlobalVisibleRect(screenViewRect);

                    if(bounds != null) {
                        setCaptionBottomLimit(activity, Math.min(screenViewRect.top, getTakenImageView(activity).getHeight() - bounds[1]));
                    }
                    getLeadButton(activity).getGlobalVisibleRect(screenViewRect);
                    if(bounds != null) {
                        setCaptionTopLimit(activity, Math.max(screenViewRect.bottom, bounds[1]));
                    }

                    getCaptionLayout(activity).getGlobalVisibleRect(screenViewRect);
                    int captionLayoutBottom = screenViewRect.bottom;
                    int captionLayoutTop = screenViewRect.top;
                    // Reaching the bottom limit while moving down, or during setup, lifts the down
                    // button above the caption. Reaching the top limit while moving up, or during
                    // setup, drops the up button below it.
                    if(captionLayoutBottom >= getCaptionBottomLimit(activity) && (!isMovingUp(activity) || initialSetup)) {
                        moveDownButtonAboveCaption(activity);
                    } else if(captionLayoutTop <= getCaptionTopLimit(activity) && (isMovingUp(activity) || initialSetup)) {
                        moveCaptionButtonsUp(activity, initialSetup);
                    } else {
                        // Otherwise a moved button goes back once there is room. The down button
                        // returns when moving up and the caption bottom plus its height is under
                        // the bottom limit. The up button returns when moving down and the caption
                        // top minus |up height - 10| is past the top limit.
                        int downButtonBottom = captionLayoutBottom + getDownButton(activity).getHeight();
                        int upButtonTop = captionLayoutTop - Math.abs(getUpButton(activity).getHeight() - 10);
                        if(downButtonBottom < getCaptionBottomLimit(activity) && isButtonsMovedDown(activity) && isMovingUp(activity)) {
                            restoreDownButton(activity);
                        } else if(upButtonTop > getCaptionTopLimit(activity) && isCaptionMovedUp(activity) && !isMovingUp(activity)) {
                            restoreUpButton(activity);
                        }
                    }

                    // The setup pass repositions once more without initialSetup, so the margin is
                    // clamped again with the buttons in their new places, and no further setup
                    // pass follows.
                    if(initialSetup) {
                        positionCaptionAt(activity, getCaptionMarginTop(activity), false);
                    }
                }
            });
        }

        captionLayout.invalidate();
    }

    /**
     * These static accessors let the caption watcher and its grow and shrink listeners, elsewhere
     * in this package, read and set private state.
     */
    static boolean isCaptionMovedUp(CameraPreviewActivity activity) {
        return activity.captionMovedUp;
    }

    static boolean isUsingTouchscreen(CameraPreviewActivity activity) {
        return activity.usingTouchscreen;
    }

    static void setCaptionBottomLimit(CameraPreviewActivity activity, int value) {
        activity.captionBottomLimit = value;
    }

    static void setCaptionTopLimit(CameraPreviewActivity activity, int value) {
        activity.captionTopLimit = value;
    }

    static void showPickedBitmap(CameraPreviewActivity activity, Bitmap image) {
        activity.showBitmap(image);
    }

    static void runRestoreFromCrop(CameraPreviewActivity activity, ViewTreeObserver.OnGlobalLayoutListener previous, View contentView) {
        activity.restoreFromCrop(previous, contentView);
    }

    static Bitmap getBitmap(CameraPreviewActivity activity) {
        return activity.bitmap;
    }

    static View getTrailButton(CameraPreviewActivity activity) {
        return activity.trailButton;
    }

    static RelativeLayout getCaptionLayout(CameraPreviewActivity activity) {
        return activity.captionLayout;
    }

    static int getCaptionMarginTop(CameraPreviewActivity activity) {
        return activity.captionMarginTop;
    }

    static CaptionView getCaptionEditor(CameraPreviewActivity activity) {
        return activity.captionView;
    }

    static ImageButton getConfirmButton(CameraPreviewActivity activity) {
        return activity.confirmButton;
    }

    static ImageButton getDownButton(CameraPreviewActivity activity) {
        return activity.downButton;
    }

    static boolean isButtonsMovedDown(CameraPreviewActivity activity) {
        return activity.buttonsMovedDown;
    }

    static CameraHandler getCameraHandler(CameraPreviewActivity activity) {
        return activity.cameraHelper;
    }

    static CaptionView getInvisibleCaptionView(CameraPreviewActivity activity) {
        return activity.invisibleCaptionView;
    }

    static boolean isMovingUp(CameraPreviewActivity activity) {
        return activity.movingUp;
    }

    static boolean isProfilePicture(CameraPreviewActivity activity) {
        return activity.profilePicture;
    }

    static int getCaptionBottomLimit(CameraPreviewActivity activity) {
        return activity.captionBottomLimit;
    }

    static int getCaptionTopLimit(CameraPreviewActivity activity) {
        return activity.captionTopLimit;
    }

    static ImageView getTakenImageView(CameraPreviewActivity activity) {
        return activity.takenImageView;
    }

    static View getLeadButton(CameraPreviewActivity activity) {
        return activity.leadButton;
    }

    static ImageButton getUpButton(CameraPreviewActivity activity) {
        return activity.upButton;
    }

    /**
     * The gallery button opens the source that matches its icon: the image picker for library
     * images and the camera otherwise.
     */
    public static void onGalleryClicked(CameraPreviewActivity activity) {
        if (activity.resultDecided) {
            return;
        }
        if (activity.fromLibrary) {
            ImagePickActivity.launch(
                    activity,
                    activity.pickerCallback,
                    activity.cameraResultKey, activity.profilePicture);
        } else {
            activity.openCameraCapture();
        }
    }

    /**
     * Retake switches to the other source: the camera for library images, or the pending gallery
     * intent, if any, for camera images. A gallery result arrives in onActivityResult.
     */
    public static void onRetakeClicked(CameraPreviewActivity activity) {
        if (activity.resultDecided) {
            return;
        }
        if (activity.fromLibrary) {
            activity.openCameraCapture();
        } else {
            Intent pickIntent = ImagePickActivity.pendingGalleryIntent;
            if (pickIntent != null) {
                activity.startActivityForResult(pickIntent, REQ_PICTURE);
            }
        }
    }

    /**
     * Gaining focus opens the keyboard. Losing it closes the keyboard, hides an empty caption and
     * queues the focus update. profileOnly screens skip all of this.
     */
    public static void onCaptionFocusChanged(CameraPreviewActivity activity, View caption, boolean hasFocus) {
        if (activity.profileOnly) {
            return;
        }
        if (hasFocus) {
            // focused; open keyboard
            KeyboardUtils.showKeyboard(caption);
            return;
        }

        // unfocused; close keyboard
        KeyboardUtils.hideViewKeyboard(caption);

        String text = activity.getCaptionText();
        if (ImageUtils.isEmpty(text)) {
            activity.hideCaptionViews();
        }

        activity.scheduleFocusUpdate();
    }

    /**
     * IME_ACTION_DONE is always accepted, and IME_NULL, sent for the Enter key, only in keyboard
     * mode. For example, in touch mode IME_NULL returns false and the editor handles Enter itself.
     */
    public static boolean onCaptionEditorAction(CameraPreviewActivity activity, TextView view, int actionId) {
        if (actionId != EditorInfo.IME_ACTION_DONE && (activity.usingTouchscreen || actionId != EditorInfo.IME_NULL)) {
            return false;
        }
        KeyboardUtils.hideViewKeyboard(view);
        activity.captionView.clearFocus();
        if (ImageUtils.isEmpty(activity.getCaptionText())) {
            activity.hideCaptionViews();
        }
        activity.scheduleFocusUpdate();
        return true;
    }

    /**
     * Runs when the image view's focus changes. When the image gains focus while the caption was
     * being edited, editing ends and the caption is clamped to freshly computed limits.
     */
    public static void onCaptionFocusLost(CameraPreviewActivity activity, boolean hasFocus) {
        if (hasFocus && activity.captionFocused && !activity.resultDecided) {
            activity.captionFocused = false;
            UiUtils.hideSystemUi(activity);
            activity.updateCaptionLimits();
            activity.captionMarginTop = MathUtils.clamp(
                    activity.captionMarginTop,
                    activity.topLimit,
                    activity.bottomLimit);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.captionLayout.getLayoutParams();
            params.topMargin = activity.captionMarginTop;
            activity.captionLayout.setLayoutParams(params);
            activity.captionLayout.invalidate();
        }
    }

    /**
     * Close and back both cancel. With capturing false, no image or caption is written, only a
     * false result.
     */
    public static void onCancelClicked(CameraPreviewActivity activity) {
        activity.finishWithCode(RESULT_CANCELED);
    }

    public static void onBackAction(CameraPreviewActivity activity) {
        activity.finishWithCode(RESULT_CANCELED);
    }

    public static void onConfirmClicked(CameraPreviewActivity activity) {
        if (!activity.resultDecided) {
            activity.confirm();
        }
    }

    public static void focusConfirmButton(CameraPreviewActivity activity) {
        activity.confirmButton.requestFocus();
    }

    /**
     * On this callback the image takes focus, which ends editing, in touch mode or when the
     * caption is empty. In keyboard mode a non-empty caption keeps focus.
     */
    public static void focusTakenImage(CameraPreviewActivity activity) {
        if (activity.usingTouchscreen || ImageUtils.isEmpty(activity.getCaptionText())) {
            activity.takenImageView.requestFocus();
        }
    }

    /**
     * Hands the image and caption state to CameraCropActivity and finishes this screen.
     * cropLaunched keeps finishWithCode from storing a result, and the bitmap is saved under the
     * key for the cropper. The captionText, usingTouchscreen, captionMarginTop and
     * captionVisibility extras are the ones restoreFromCrop reads. Keyboard mode is inferred from
     * whether the crop button holds focus.
     */
    public static void openCropper(CameraPreviewActivity activity) {
        if (activity.resultDecided) {
            return;
        }
        activity.cropLaunched = true;

        Intent cropIntent = new Intent(activity, CameraCropActivity.class);

        cropIntent.putExtra("profilePicture", activity.profilePicture);
        cropIntent.putExtra("layoutOrientation", activity.layoutOrientation);
        cropIntent.putExtra("orientation", activity.orientation);
        cropIntent.putExtra("usingTouchscreen", activity.getCurrentFocus() != activity.cropButton);
        cropIntent.putExtra("cameraResult", activity.cameraResultKey);
        cropIntent.putExtra("captionMarginTop", activity.captionMarginTop);
        cropIntent.putExtra("captionText", activity.getCaptionText());
        cropIntent.putExtra("previewIntent", activity.getIntent());
        cropIntent.putExtra("captionVisibility", activity.captionView.getVisibility());
        CameraResultStore.put(activity.cameraResultKey, new CameraResult(activity.bitmap, true, activity.fromLibrary));

        activity.startActivity(cropIntent);

        activity.finishWithCode(RESULT_CANCELED);
    }

    /**
     * Replaces this screen with CameraCaptureActivity under the same key. launchingCamera keeps
     * finishWithCode from storing a result. resultCode is still 0, the value of RESULT_CANCELED,
     * because only finishWithCode sets it and it runs once.
     */
    private void openCameraCapture() {
        launchingCamera = true;
        KeyboardUtils.hideKeyboard(this);

        Intent intent = new Intent(this, CameraCaptureActivity.class);
        intent.putExtra("profilePicture", profilePicture);
        intent.putExtra("profileOnly", profileOnly);
        intent.putExtra("backCamera", backCamera);
        intent.putExtra("cameraResult", cameraResultKey);
        startActivity(intent);

        // switch off animations
        overridePendingTransition(0, 0);

        finishWithCode(resultCode);
    }

    /**
     * Request code for gallery picks started from this activity, matched in onActivityResult.
     */
    private static final int REQ_PICTURE = 36;
}
