package service;

import android.os.IBinder;
import android.os.IInterface;

import androidx.annotation.Nullable;

/**
 * The main service's binder as its connection sees it. The service hands out a plain Binder, so
 * the interface carries only the binder itself.
 */
public interface ServiceBinder extends IInterface {
    final class Stub {
        private Stub() {
        }

        @Nullable
        public static ServiceBinder asInterface(@Nullable IBinder binder) {
            if (binder == null) {
                return null;
            }
            return () -> binder;
        }
    }
}
