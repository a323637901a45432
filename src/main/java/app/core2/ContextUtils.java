/*
 * Finds the Application behind a Context, and writes non-empty messages to the Android log.
 */
package app.core2;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

public final class ContextUtils {

	public static Application getApplication(Context context) {
		if (context instanceof Application) {
			return (Application) context;
		}
		Context c = context;
		// Follows getBaseContext through the wrappers; a null context, or a chain that ends
		// without an Application, throws IllegalStateException.
		while (c instanceof ContextWrapper) {
			c = ((ContextWrapper)c).getBaseContext();
			if (c instanceof Application) {
				return (Application) c;
			}
		}
		throw new IllegalStateException("Could not find an Application in the given context: " + context);
	}

	public static void logInfo(String value) {
		if (value == null || value.length() <= 0) {
			return;
		}
		Log.i("walkie", value + "\n");
	}
}
