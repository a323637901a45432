/*
 * Drives the camera preview and QR decoding loop from the thread that creates it. The constructor
 * starts a decode thread and the preview, then asks for the first frame. The decode thread answers
 * with message 4 for a result or 3 for a failure. The state field gates requests: only state 2
 * lets a new frame cycle begin, and only state 1 keeps auto-focus repeating. stop() sets 3, so
 * later restart or focus messages do nothing.
 */
package app.barcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import camera.CameraController;

import com.google.zxing.Result;

public final class CaptureHandler extends Handler {

    private final CaptureHost host;
    private final DecodeThread decodeThread;

    private final CameraController controller;
    // 1: previewing and decoding
    // 2: result decoded, or not started yet
    // 3: stopped
    private int state;

    public CaptureHandler(CaptureHost host, CameraController controller) {
        this.host = host;
        // The viewfinder adapter receives possible result points found while decoding.
        this.decodeThread = new DecodeThread(host, new ResultPointAdapter(host.getViewfinder()));
        this.decodeThread.start();
        this.state = 2;
        this.controller = controller;

        // Start ourselves capturing previews and decoding.
        controller.startPreview();
        // State is 2 here, so this call begins the first frame cycle.
        requestNextFrame();
    }

    private void requestNextFrame() {
        if (state == 2) {
            state = 1;
            // getHandler blocks until the decode thread has built its handler.
            controller.requestPreviewFrame(decodeThread.getHandler());
            controller.requestAutoFocus(this, 1);
            host.getViewfinder().invalidate();
        }
    }

    public final void stop() {
        state = 3;
        controller.stopPreview();
        // Message 5 makes the decode handler ignore further work and quit its looper, which lets
        // the join below return.
        Message quit = Message.obtain(decodeThread.getHandler(), 5);
        quit.sendToTarget();
        try {
            // Wait at most this much time for the thread to exit.
            decodeThread.join(500L);
        } catch (InterruptedException ie) {
            // continue
        }

        // Clear any queued up messages.
        removeMessages(4);
        removeMessages(3);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (state == 1) {
                    controller.requestAutoFocus(this, 1);
                }
                break;
            case 6:
                // Restart previewing and decoding.
                requestNextFrame();
                break;
            case 4:
                // The decoder has decoded a result
                state = 2;
                Bundle bundle = message.getData();
                Bitmap barcode = null;
                if (bundle != null) {
                    barcode = bundle.getParcelable("barcode_bitmap");
                }
                Result r = (Result) message.obj;
                host.handleDecode(r, barcode);
                break;
            case 3:
                // The decoder failed on the last frame; request another one.
                state = 1;
                // Unlike requestNextFrame, this requests no new auto-focus and no viewfinder
                // redraw.
                controller.requestPreviewFrame(decodeThread.getHandler());
                break;
            case 7:
                // Only an Activity host is given the Intent in message.obj as its result and then
                // finished.
                if (host instanceof Activity) {
                    Activity a = (Activity) host;
                    a.setResult(Activity.RESULT_OK, (Intent) message.obj);
                    a.finish();
                }
                break;
        }
    }
}
