package com.seldezo.externalconfig;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.seldezo.ui.SignedInApp;

/** From the app's start, another app reads the feature flags the app exports through the external config provider. */
@RunWith(ExternalConfigTest.ProvidersFirst.class)
public class ExternalConfigTest {
    /** As on a device, the manifest's providers are created before the application's onCreate. */
    public static class ProvidersFirst extends RobolectricTestRunner {
        public ProvidersFirst(Class<?> c) throws InitializationError {
            super(c);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrapped) throws Throwable {
            install(sandbox, true);
            super.beforeTest(sandbox, method, bootstrapped);
            install(sandbox, false);
        }

        private static void install(Sandbox sandbox, boolean on) throws Exception {
            Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
            env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, on);
        }
    }

    @Test
    public void otherAppReadsTheExportedFlags() throws Exception {
        Uri values = Uri.parse("content://com.seldezo.externalconfig.provider/exported_values");
        ExecutorService otherApp = Executors.newSingleThreadExecutor();
        String[] found = new String[1];
        SignedInApp.waitFor(() -> {
            try {
                // Room reads off the main thread, as another app's query arrives on a binder thread.
                found[0] = otherApp.submit(() -> {
                    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(values, null, null, null, null)) {
                        while (c.moveToNext()) {
                            if ("enable_teams".equals(c.getString(c.getColumnIndexOrThrow("configurable_value_key")))) {
                                return c.getString(c.getColumnIndexOrThrow("default"));
                            }
                        }
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return found[0] != null;
        });
        otherApp.shutdownNow();
        assertEquals("false", found[0]);
    }
}
