/*
 * Asks the QR code display activity to recompute its bounds whenever the scroll view's size
 * changes; the new width and height are not passed on.
 */
package com.seldezo.ui;

public final class QRCodeScrollListener implements ScrollViewEx.SizeChangedListener {

    public final QRCodeDisplayActivity activity;

    @Override
    public final void onSizeChanged2(int newWidth, int newHeight) {
        QRCodeDisplayActivity.onBoundsChanged(this.activity);
    }

    public QRCodeScrollListener(QRCodeDisplayActivity qRCodeDisplayActivity) {
        this.activity = qRCodeDisplayActivity;
    }
}
