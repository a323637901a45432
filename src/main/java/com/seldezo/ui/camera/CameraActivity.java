/*
 * Shows a full-screen camera preview on a SurfaceView and reopens the camera whenever a surface
 * becomes usable. initSurface runs first: it sets the window flags and creates the
 * CameraController that openCamera requires. It then either opens the camera at once, when the
 * surface and view are both ready, or registers this activity as the holder callback so that
 * surfaceCreated opens it later. openCamera swaps in a fresh controller and FocusController, and
 * routes preview frames to deliverFrame. The flags destroyed, switchingCamera and previewStarted
 * control when an open may begin and when it counts as finished.
 */
package com.seldezo.ui.camera;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import app.chat.Log2;

import com.seldezo.ui.CameraSurfaceView;
import com.seldezo.ui.SeldezoActivityBase;

import app.core2.AppState;

import app.settings2.AppSettings;

import capture.CameraController;


public class CameraActivity extends SeldezoActivityBase implements SurfaceHolder.Callback {
    /**
     * True between surfaceCreated and surfaceDestroyed; onCreate resets it. With viewAttached it
     * decides whether initSurface can open the camera immediately.
     */
    private boolean surfaceReady = false;

    /**
     * Set at the end of the first initSurface call that runs before destroy, so later calls open
     * directly once the surface exists.
     */
    private boolean viewAttached;
    CameraSurfaceView previewView;
    CameraController cameraSession = null;
    FocusController focusController = null;

    /**
     * Set in onDestroy; once true, deliverFrame, openCamera and initSurface do nothing.
     */
    boolean destroyed;
    /**
     * initSurface and surfaceCreated pass this as the withFaces argument of openCamera.
     */
    boolean useFrontCamera = true;
    /**
     * When true, onPause leaves the camera untouched and a failed open is not reported.
     */
    boolean stopping = false;

    /**
     * Reset on every open, so the first frame after each open runs the one-time start handling in
     * deliverFrame.
     */
    private boolean previewStarted = false;
    /**
     * Stays true from the start of an open until its first frame, a failed open or onPause; while
     * it is set, openCamera ignores further requests.
     */
    private boolean switchingCamera = false;
    /**
     * Holds the most recent preview frame; each new frame overwrites it.
     */
    byte[] pendingFrame;

    void onPreviewStarted() {
        Log2.logInfo("(CAMERA) Camera preview started");
    }

    /**
     * Preview callback target. The first frame after an open ends the switch, and every frame is
     * stored in pendingFrame until the activity is destroyed.
     */
    public static void deliverFrame(CameraActivity cameraActivity, byte[] byteData) {
        if (!cameraActivity.destroyed) {
            if (!cameraActivity.previewStarted){
                cameraActivity.previewStarted = true;
                cameraActivity.onPreviewStarted();
                // Detaching the callback stops further frames, so pendingFrame then keeps only the
                // first frame of this session.
                if (!cameraActivity.cameraSession.needsPreviewFrames()) {
                    cameraActivity.cameraSession.getCamera().setPreviewCallback(null);
                }
                cameraActivity.switchingCamera = false;
            }

            cameraActivity.pendingFrame = byteData;
        }
    }

    /**
     * Does nothing unless initSurface has already created a controller. The old controller is
     * released before the new one opens, so the camera is not held twice.
     */
    private void openCamera(boolean withFaces) {
        if (!this.destroyed && !this.switchingCamera && this.cameraSession != null) {
            this.switchingCamera = true;
            this.previewStarted = false;
            this.cameraSession.release();
            this.cameraSession = new CameraController(this.getApplication());
            SurfaceHolder holder = this.previewView.getSurfaceView().getHolder();

            try {
                AppSettings settings = AppState.getConfig();
                this.cameraSession.open(this, holder, withFaces, settings.getCameraOpenSetting().getValue());
                // Installed before startPreview so that the very first frame reaches deliverFrame
                // and clears switchingCamera.
                this.cameraSession.getCamera().setPreviewCallback((data, camera) -> deliverFrame(this, data));
                if (this.focusController != null) {
                    this.focusController.release();
                }
                // The focus controller is bound to one session, so it is rebuilt for each new
                // controller.
                this.focusController = new FocusController(this.cameraSession);
                this.onCameraOpened();
                this.cameraSession.startPreview();
            } catch (Throwable e) {
                // Cleared so that a later open can retry. Without this, switchingCamera would stay
                // set with no frame coming to clear it.
                this.switchingCamera = false;
                if (!this.stopping) {
                    this.onCameraOpenFailed();
                }
            }
        }
    }

    void onCameraOpenFailed() {
        Log2.logError("(CAMERA) Camera failed to open!");
    }

    void onCameraOpened() {
    }

    final void openCameraWithFaces() {
        this.openCamera(true);
    }

    final void openCameraPlain() {
        this.openCamera(false);
    }

    /**
     * Must run before any open, since openCamera needs a non-null cameraSession.
     */
    final void initSurface() {
        CameraSurfaceView capturedView = this.previewView;
        if (!this.destroyed) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (this.cameraSession == null) {
                this.cameraSession = new CameraController(this.getApplication());
            }

            // If the surface already exists, surfaceCreated will not fire again, so the camera is
            // opened here.
            if (this.surfaceReady && this.viewAttached) {
                this.openCamera(this.useFrontCamera);
            } else {
                SurfaceHolder holder = capturedView.getSurfaceView().getHolder();
                holder.addCallback(this);
                holder.setType(3);
            }

            this.viewAttached = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setNightMode(false);
        this.surfaceReady = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.destroyed = true;
        if (this.cameraSession != null) {
            this.cameraSession.release();
        }

        if (this.focusController != null) {
            this.focusController.release();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing switchingCamera lets the next open proceed even if the interrupted open never
        // delivered a frame.
        if (!this.stopping) {
            if (this.cameraSession != null) {
                this.cameraSession.release();
            }
            this.switchingCamera = false;

            // Removes the callback that initSurface added while waiting for a surface.
            if (!this.surfaceReady && this.previewView != null) {
                this.previewView.getSurfaceView().getHolder().removeCallback(this);
            }

        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log2.logError("(Camera) Null surface was created");
        }

        // The guard keeps a repeated surfaceCreated from reopening a camera that is already in
        // use.
        if (!this.surfaceReady) {
            this.surfaceReady = true;
            this.openCamera(this.useFrontCamera);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the camera and focus hardware keys, so they never reach the
        // default handling.
        if (keyCode != KeyEvent.KEYCODE_CAMERA && keyCode != KeyEvent.KEYCODE_FOCUS) {
            return super.onKeyDown(keyCode, event);
        } else {
            return true;
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next surfaceCreated opens the camera again.
        this.surfaceReady = false;
    }
}
