/*
 * The start: Robolectric is the host. It creates the application named in the manifest; this
 * starts the stand-ins of stubs/server and points the app at them, starts the launcher activity
 * (and the screens it opens) and the main service, runs the main looper for a while, then prints
 * the text on screen and, with native graphics, writes target/screen.png. Run on its own (a JVM
 * loads the app's native library in one Robolectric sandbox only):
 *   mvn -B test -Dtest=StartRunner -Drobolectric.graphicsMode=NATIVE
 */
package com.seldezo.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns standIns = SignedInApp.start();
        try {
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = null;
            // The launcher activity, then each screen that the one before opens in its place.
            while (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                next = shadowOf(screen).getNextStartedActivity();
            }
            Robolectric.buildService(Svc.class, new Intent(app, Svc.class)).create().startCommand(0, 1);
            // Five seconds, the looper's clock moving with the real one.
            for (int i = 0; i < 250; i++) {
                shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }

            System.out.println("Svc running: " + Svc.isRunning() + "; its status notification:");
            printText(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentView.apply(app, null));
            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getName());
            printText(root);
            if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
                System.out.println("No PNG: native graphics are off (-Drobolectric.graphicsMode=NATIVE turns them on)");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png (" + bitmap.getWidth() + " x " + bitmap.getHeight() + ")");
        } finally {
            standIns.stop();
        }
    }

    private static void printText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            printText(((ViewGroup) v).getChildAt(i));
        }
    }
}
