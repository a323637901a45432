/*
 * Shows a captured bitmap in a CropImageView so the user can crop, rotate, move or resize the crop
 * window. The bitmap is read from CameraResultStore under the id in the "cameraResult" intent
 * extra. On confirm, close or back, the activity writes the current bitmap back under that id and
 * starts the "previewIntent" extra, if present, before finishing. Touch users drag the crop window
 * directly. Without a touchscreen, on-screen buttons nudge the window by a fixed 10 dp step. A
 * finished flag makes completion happen at most once, and onPause re-stores the bitmap only while
 * that flag is still false.
 */
package com.seldezo.ui.camera.cropping;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import app.chat.Log2;

import app.dispatch.ClickDispatcher;

import app.icons.Icons;
import app.icons.IconTint;

import com.ibnux.banten.R;
import com.seldezo.onboarding.view.ConfirmationCropClickListener;
import com.seldezo.onboarding.view.EmailConfirmationClickListener;
import com.seldezo.onboarding.view.SignupClickListener;
import com.seldezo.ui.ActivityClickListener;
import com.seldezo.ui.MenuClickListener;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.SeldezoActivityBase;
import com.seldezo.ui.camera.CameraPreviewActivity;

import kotlin.jvm.functions.Function0;

import app.camera.CameraResult;
import app.camera.CameraResultStore;

/**
 * sourceBitmap starts as the captured image and is replaced by the cropped bitmap only when
 * cropping succeeds; it is the bitmap written back to the store.
 */
public class CameraCropActivity extends SeldezoActivityBase {

    private CropImageView cropView;
    private ImageButton closeButton;
    private ImageButton confirmButton;
    private ImageButton rotateButton;
    private ImageButton leftButton;
    private ImageButton upButton;
    private ImageButton rightButton;
    private ImageButton downButton;
    /**
     * Read from the incoming CameraResult and passed unchanged into every CameraResult this
     * activity stores.
     */
    private boolean mirrored;
    private boolean paused;
    /**
     * Set once by finishWithResult; cropImage, onConfirmCrop and rotateImage stop working after it
     * is set, and onPause stops re-storing the bitmap.
     */
    private boolean finished;
    /**
     * Store key kept so onPause and finishWithResult write back under the same id that onCreate
     * read.
     */
    private String cameraResultId;
    private boolean touchscreen;

    private Bitmap sourceBitmap;

    private CameraPreviewActivity.Orientation layoutOrientation;
    /**
     * Raw value from the "orientation" extra (default 0), passed straight to
     * setRequestedOrientation.
     */
    private int orientation;

    /**
     * When true, the crop window is locked to a 1:1 aspect and only the move and zoom buttons are
     * shown in touchless mode.
     */
    private boolean profilePicture;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton scaleHeightUpButton;
    private ImageButton scaleHeightDownButton;
    private ImageButton scaleWidthUpButton;
    private ImageButton scaleWidthDownButton;

    /**
     * Cumulative rotation kept in 0, 90, 180 or 270; it is only read for log messages.
     */
    private int rotationDegrees = 0;

    /**
     * Converts 10 dp to pixels and truncates, so at a density of 2.75 the step is 27.5, giving 27
     * px; every move and resize button uses this step.
     */
    private int getNudgeDistance() {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10,
                getResources().getDisplayMetrics()));
    }

    @Override
    public final void finish() {
        super.finish();
        Log2.logInfo("(CAMERA) CameraCropActivity finishing");
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed. Below API 30 the callback runs only when this activity
        // is the task root; otherwise the press does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Function0<?> callBackPressed = new CropActivityCallback(this);
            if (Build.VERSION.SDK_INT < 30) {
                 if (isTaskRoot()) {
                     callBackPressed.invoke();
                }
            } else {
                callBackPressed.invoke();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            cropImage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        Log2.logInfo("(CAMERA) CameraCropActivity opening");

        cameraResultId = getIntent().getStringExtra("cameraResult");
        // A missing result or bitmap ends the screen at once. finishWithResult then stores a
        // CameraResult whose bitmap is null and still opens the preview intent if one was passed.
        final CameraResult result = CameraResultStore.get(getIntent().getStringExtra("cameraResult"));
        if (result == null || result.getBitmap() == null) {
            finishWithResult();
            return;
        }

        sourceBitmap = result.getBitmap();
        mirrored = result.isMirrored();

        layoutOrientation = (CameraPreviewActivity.Orientation) getIntent().getSerializableExtra("layoutOrientation");
        orientation = getIntent().getIntExtra("orientation", 0);

        // Each of the four orientation values has its own layout; all of them must provide the
        // view ids looked up below.
        if (layoutOrientation == CameraPreviewActivity.Orientation.PORTRAIT) {
            setContentView(R.layout.activity_camera_crop);
        } else if (layoutOrientation == CameraPreviewActivity.Orientation.REVERSE_PORTRAIT) {
            setContentView(R.layout.activity_camera_crop_reverse_portrait);
        } else if (layoutOrientation == CameraPreviewActivity.Orientation.LANDSCAPE) {
            setContentView(R.layout.activity_camera_crop_landscape);
        } else if (layoutOrientation == CameraPreviewActivity.Orientation.REVERSE_LANDSCAPE) {
            setContentView(R.layout.activity_camera_crop_reverse_landscape);
        }

        setRequestedOrientation(orientation);

        profilePicture = getIntent().getBooleanExtra("profilePicture", false);
        touchscreen = getIntent().getBooleanExtra("usingTouchscreen", true);

        cropView = findViewById(R.id.cropImageView);
        cropView.setImageBitmap(sourceBitmap);
        // A 15 dp snap radius is applied only in touch mode.
        if (touchscreen)
            cropView.setSnapRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                    getResources().getDisplayMetrics()));
        cropView.setScaleType(CropImageView.ScaleType.FIT_CENTER);

        final View panel = findViewById(android.R.id.content);

        // Before the first layout pass the content view reports a size of 0. In that case the
        // limits are deferred to a global-layout listener built with this activity and the panel.
        if (panel.getWidth() > 0 && panel.getHeight() > 0) {
            cropView.setMaxHeight(panel.getHeight());
            cropView.setMaxWidth(panel.getWidth());
        } else {
            panel.getViewTreeObserver().addOnGlobalLayoutListener(new CropLayoutListener(this, panel));
        }

        // Profile pictures get a locked square window. Other captures are unlocked, show
        // guidelines while touched, and have a minimum crop result of 320 by 320.
        if (profilePicture) {
            cropView.setAspectRatio(1, 1);
            cropView.setGuidelines(CropImageView.Guidelines.OFF);
            cropView.setLocked(true);

        } else {
            cropView.setMinCropResultSize(320, 320);
            cropView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
            cropView.setLocked(false);
        }

        closeButton = (ImageButton) findViewById(R.id.cropCloseButton);
        closeButton.setOnClickListener(new SignupClickListener(this, 2));

        confirmButton = (ImageButton) findViewById(R.id.confirmCropButton);
        confirmButton.setOnClickListener(view -> onConfirmCrop(this));
        // Focus starts on confirm, so key or d-pad navigation can confirm directly.
        confirmButton.requestFocus();

        rotateButton = (ImageButton) findViewById(R.id.rotateButton);
        rotateButton.setOnClickListener(view -> rotateImage(this));

        // Touchless controls are only looked up here, so the direction, zoom and scale button
        // fields stay null in touch mode. Some buttons use listener objects built with this
        // activity and a number instead of lambdas.
        if (!touchscreen) {
            RelativeLayout touchlessConfLayout = findViewById(R.id.touchlessLayout);
            touchlessConfLayout.setVisibility(View.VISIBLE);

            leftButton = findViewById(R.id.leftButton);
            leftButton.setOnClickListener(new ConfirmationCropClickListener(this, 1));
            upButton = findViewById(R.id.upButton);
            upButton.setOnClickListener(new ClickDispatcher(this, 1));
            downButton = findViewById(R.id.downButton);
            downButton.setOnClickListener(view -> moveCropDown(this));
            rightButton = findViewById(R.id.rightButton);
            rightButton.setOnClickListener(view -> moveCropRight(this));

            zoomInButton = findViewById(R.id.zoomInButton);
            zoomInButton.setOnClickListener(new MenuClickListener(this, 2));

            zoomOutButton = findViewById(R.id.zoomOutButton);
            zoomOutButton.setOnClickListener(view -> zoomOut(this));

            scaleHeightUpButton = findViewById(R.id.scaleHeightUpButton);
            scaleHeightUpButton.setOnClickListener(view -> increaseCropHeight(this));

            scaleHeightDownButton = findViewById(R.id.scaleHeightDownButton);
            scaleHeightDownButton.setOnClickListener(view -> decreaseCropHeight(this));

            scaleWidthUpButton = findViewById(R.id.scaleWidthUpButton);
            scaleWidthUpButton.setOnClickListener(new ActivityClickListener(this, 1));

            scaleWidthDownButton = findViewById(R.id.scaleWidthDownButton);
            scaleWidthDownButton.setOnClickListener(new EmailConfirmationClickListener(this, 1));

            // INVISIBLE rather than GONE keeps the hidden resize buttons' layout space, so the
            // other controls don't shift.
            if (profilePicture) {
                scaleWidthUpButton.setVisibility(View.INVISIBLE);
                scaleWidthDownButton.setVisibility(View.INVISIBLE);
                scaleHeightDownButton.setVisibility(View.INVISIBLE);
                scaleHeightUpButton.setVisibility(View.INVISIBLE);

                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
            }
        }

        Icons.setDrawableForSize(confirmButton, "ic_accept", IconTint.WHITE_WITH_SHADOW, UiUtils.getDimensionPixelSize(R.dimen.camera_button_icon_size));
        Icons.setDrawableForStyle(closeButton, "ic_back", IconTint.WHITE_WITH_SHADOW);
        Icons.setDrawableForStyle(rotateButton, "ic_rotate", IconTint.WHITE_WITH_SHADOW);

        if (!touchscreen) {
            Icons.setDrawableForStyle(leftButton, "ic_move_crop_left", IconTint.WHITE_WITH_SHADOW);
            Icons.setDrawableForStyle(rightButton, "ic_move_crop_right", IconTint.WHITE_WITH_SHADOW);
            Icons.setDrawableForStyle(upButton, "ic_move_crop_up", IconTint.WHITE_WITH_SHADOW);
            Icons.setDrawableForStyle(downButton, "ic_move_crop_down", IconTint.WHITE_WITH_SHADOW);

            // Only the icons of the buttons visible in the current mode are set: resize icons for
            // normal crops, zoom icons for profile pictures.
            if (!profilePicture) {
                Icons.setDrawableForStyle(scaleHeightUpButton, "ic_increase_crop_height", IconTint.WHITE_WITH_SHADOW);
                Icons.setDrawableForStyle(scaleHeightDownButton, "ic_decrease_crop_height", IconTint.WHITE_WITH_SHADOW);
                Icons.setDrawableForStyle(scaleWidthUpButton, "ic_increase_crop_width", IconTint.WHITE_WITH_SHADOW);
                Icons.setDrawableForStyle(scaleWidthDownButton, "ic_decrease_crop_width", IconTint.WHITE_WITH_SHADOW);
            } else {
                Icons.setDrawableForStyle(zoomInButton, "ic_magnify_plus_outline", IconTint.WHITE_WITH_SHADOW);
                Icons.setDrawableForStyle(zoomOutButton, "ic_magnify_minus_outline", IconTint.WHITE_WITH_SHADOW);
            }
        }
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        Log2.logInfo("(CAMERA) CameraCropActivity destroyed");

        // cropView can be null here because onCreate returns early when no bitmap is found.
        if (cropView != null)
            cropView.clearImage();
        cropView = null;
        confirmButton = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
        paused = true;

        // While the screen is still open, the current bitmap is written back so the stored result
        // survives the pause. Once finished, finishWithResult has already stored it.
        if (!finished) {
            CameraResultStore.put(cameraResultId, new CameraResult(sourceBitmap, true, mirrored));
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        UiUtils.hideSystemUi(this);

        // The returned result is not used.
        CameraResultStore.get(cameraResultId);

        // paused is only ever set to true, in onPause, so the crossfade rotation runs only on a
        // resume that no pause has preceded.
        if (!paused) {
            paused = false;
            UiUtils.setCrossfadeRotation(this);
        }
    }

    @Override
    public final void setTheme(int resId) {
        // The requested resId is ignored; every theme request applies Fullscreen_Black.
        super.setTheme(R.style.Fullscreen_Black);
    }

    /**
     * The guard makes the method idempotent when back, close, confirm and volume keys race. The
     * caption extras are copied with defaults of -1, null and INVISIBLE, plus the touchscreen
     * mode, so the preview screen can restore its caption state. Without a preview intent the
     * activity just finishes.
     */
    private void finishWithResult() {
        if (finished)
            return;
        finished = true;
        CameraResultStore.put(cameraResultId, new CameraResult(sourceBitmap, true, mirrored));
        final Intent previewIntent = getIntent().getParcelableExtra("previewIntent");
        if (previewIntent != null) {
            final Intent intent = getIntent();
            if (intent != null) {
                previewIntent.putExtra("captionMarginTop", intent.getIntExtra("captionMarginTop", -1));
                previewIntent.putExtra("captionText", intent.getStringExtra("captionText"));
                previewIntent.putExtra("captionVisibility", intent.getIntExtra("captionVisibility", View.INVISIBLE));
                previewIntent.putExtra("usingTouchscreen", touchscreen);
            }
            previewIntent.putExtra("comingFromCrop", true);
            CameraCropActivity.this.startActivity(previewIntent);
        }
        finish();
    }

    /**
     * If the crop returns null or runs out of memory, sourceBitmap keeps the uncropped image and
     * the method still finishes with that image.
     */
    private void cropImage() {
        if (finished) {
            return;
        }

        try {
            Bitmap result = cropView.getCroppedImage();
            if (result != null) {
                sourceBitmap = result;
                Log2.logInfo("(CAMERA) Cropped image; includes " + rotationDegrees + " degree rotation");
            } else {
                Log2.logError("(CAMERA) Cropped bitmap was null!");
            }
        } catch (OutOfMemoryError ignored) {
            Log2.logError("(CAMERA) Out of memory while cropping bitmap!");
        }

        finishWithResult();
    }

    // Entry points used by the click listeners and callbacks of this screen.

    public static void onConfirmCrop(CameraCropActivity activity) {
        if (!activity.finished) {
            activity.cropImage();
        }
    }

    public static void rotateImage(CameraCropActivity activity) {
        if (!activity.finished) {
            activity.cropView.rotateImage(90);
            // The total wraps with modulo, so 270 plus 90 gives 0.
            activity.rotationDegrees = (activity.rotationDegrees + 90) % 360;
            Log2.logInfo(new StringBuilder("(CAMERA) Rotating image 90 degrees; ").append(activity.rotationDegrees).append(" total.")
                    .toString());
        }
    }

    public static void decreaseCropHeight(CameraCropActivity activity) {
        // A negative step shrinks the height by one nudge; increaseCropHeight passes the same step
        // with a positive sign.
        activity.cropView.resizeCropHeight(-activity.getNudgeDistance());
    }

    public static void zoomOut(CameraCropActivity activity) {
        // Passes a factor of 0.5, the reciprocal of zoomIn's 2.0, so one zoom in followed by one
        // zoom out asks for a net factor of 1.
        activity.cropView.zoomBy(0.5F);
    }

    public static void increaseCropHeight(CameraCropActivity activity) {
        activity.cropView.resizeCropHeight(activity.getNudgeDistance());
    }

    public static void moveCropRight(CameraCropActivity activity) {
        // moveCropWindow takes an x offset and a y offset. Positive x moves right and positive y
        // moves down, as moveCropDown and moveCropUp show.
        activity.cropView.moveCropWindow(activity.getNudgeDistance(), 0.0F);
    }

    /**
     * Closing does not crop. It hands back whatever sourceBitmap holds and opens the preview just
     * like a confirm.
     */
    public static void onCloseClicked(CameraCropActivity activity) {
        activity.finishWithResult();
    }

    public static void moveCropLeft(CameraCropActivity activity) {
        activity.cropView.moveCropWindow(-activity.getNudgeDistance(), 0.0F);
    }

    /**
     * Same path as close, so a back press also stores the current bitmap and opens the preview.
     */
    public static void onBackRequested(CameraCropActivity activity) {
        activity.finishWithResult();
    }

    public static void moveCropDown(CameraCropActivity activity) {
        activity.cropView.moveCropWindow(0.0F, activity.getNudgeDistance());
    }

    public static void moveCropUp(CameraCropActivity activity) {
        activity.cropView.moveCropWindow(0.0F, -activity.getNudgeDistance());
    }

    public static void increaseCropWidth(CameraCropActivity activity) {
        activity.cropView.resizeCropWidth(activity.getNudgeDistance());
    }

    public static void decreaseCropWidth(CameraCropActivity activity) {
        activity.cropView.resizeCropWidth(-activity.getNudgeDistance());
    }

    public static void zoomIn(CameraCropActivity activity) {
        activity.cropView.zoomBy(2.0F);
    }

    /**
     * Package-private accessor; it returns null after onDestroy or when onCreate returned early.
     */
    static CropImageView getCropView(CameraCropActivity activity) {
        return activity.cropView;
    }
}
