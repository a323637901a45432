/*
 * Forwards each candidate result point found during decoding to the viewfinder so it can be drawn.
 */
package app.barcode;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.seldezo.ui.qrcode.ViewfinderView;

final class ResultPointAdapter implements ResultPointCallback {

    private final ViewfinderView viewfinder;

    ResultPointAdapter(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinder.addPossibleResultPoint(point);
    }
}
