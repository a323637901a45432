/*
 * Click listener that carries a fixed position, so one callback can serve many views and learn
 * which position was clicked, along with the clicked view.
 */
package app.click;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    final OnPositionClickCallback callback;
    final int position;

    public PositionClickListener(OnPositionClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        this.callback._internalCallbackOnClick(this.position, view);
    }

    public interface OnPositionClickCallback {
        public void _internalCallbackOnClick(int position, View view);
    }
}
