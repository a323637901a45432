package app.chat;

import android.net.Uri;

import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.MediaPickerView;

/**
 * UI操作任务
 */
public final class UiTask2 implements Runnable {
	public UiTask2(Object target, Object arg, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.arg = arg;
		this.extra = extra;
	}

	@Override
	public final void run() {
		// Kind 0 needs an SessionManager, an InviteListCommand and a String. Any other kind needs
		// ImagePickActivity, MediaPickerView and Uri, or the casts throw.
		switch (kind) {
			case 0:
				SessionManager.handleInviteListCommand((SessionManager) target, (InviteListCommand) arg, (String) extra);
				break;
			default:
				ImagePickActivity.processCapturedImage((ImagePickActivity) target, (MediaPickerView) arg, (Uri) extra);
				break;
		}
	}

	public final int kind;

	public final Object arg;
	public final Object extra;
	public final Object target;
}
