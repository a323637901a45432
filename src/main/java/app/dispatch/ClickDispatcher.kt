package app.dispatch

import android.view.View
import com.seldezo.ui.SeldezoActivityBase
import com.seldezo.ui.camera.cropping.CameraCropActivity

class ClickDispatcher(val target: Any, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Kind 0 expects a SeldezoActivityBase target, and any other kind a CameraCropActivity.
        when (kind) {
            0 -> SeldezoActivityBase.onViewClicked(target as SeldezoActivityBase)
            else -> CameraCropActivity.moveCropUp(target as CameraCropActivity)
        }
    }
}
