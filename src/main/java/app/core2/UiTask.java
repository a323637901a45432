/*
 * Wraps one deferred call so it can be passed on as a Runnable. When run is called, it casts
 * target to the type that taskId expects and calls one method with it. Ids 0 through 5 each map to
 * one call, and any other id goes to SeldezoBaseApplication.runDeferred. Callers must pair each id
 * with the right target type, because a mismatch fails with ClassCastException at run time.
 */
package app.core2;

import android.content.Intent;

import com.seldezo.ui.ImagePickActivity;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.ProfileActivity;
import com.seldezo.ui.SeldezoBaseApplication;

import app.location.LocationHandler;

// runs one of several deferred calls on the target, selected by taskId
public final class UiTask implements Runnable {

	public final int taskId;
	public final Object target;

	public UiTask(Object target, int taskId) {
		this.taskId = taskId;
		this.target = target;
	}

	@Override
	public final void run() {
		// For example, new UiTask(intent, 4) passes the Intent to MainActivity.handleNewIntent,
		// while id 7 falls through to the default branch.
		switch (taskId) {
			case 0:
				AudioRouteController.acquireFocusLock((AudioRouteController)target);
				break;
			case 1:
				LocationHandler.runDeferred((LocationHandler)target);
				break;
			case 2:
				((MainActivity)target).refreshMenu();
				break;
			case 3:
				ImagePickActivity.startCameraCapture((ImagePickActivity)target);
				break;
			case 4:
				MainActivity.handleNewIntent((Intent)target);
				break;
			case 5:
				ProfileActivity.refreshChannelStatusNow((ProfileActivity)target);
				break;
			default:
				SeldezoBaseApplication.runDeferred((SeldezoBaseApplication)target);
				break;
		}
	}
}
