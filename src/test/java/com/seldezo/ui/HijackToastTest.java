package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** In-app toasts: text on the toast layout, length by message size, and the crash guard. */
@RunWith(RobolectricTestRunner.class)
public class HijackToastTest {

    private static String text(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append('a');
        }
        return sb.toString();
    }

    @Test
    public void adaptiveToastShowsTheTextShortUpTo80Chars() {
        Context context = RuntimeEnvironment.getApplication();
        HijackToast.showAdaptive(context, text(80));
        Toast toast = ShadowToast.getLatestToast();
        View view = toast.getView();
        assertEquals(text(80), ((TextView) view.findViewById(ViewIds.text)).getText().toString());
        assertEquals(View.GONE, view.findViewById(ViewIds.icon).getVisibility());
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());

        HijackToast.showAdaptive(context, text(81));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void emptyMessageHidesTheTextLine() {
        HijackToast.makeAndShow(RuntimeEnvironment.getApplication(), "", false);
        View view = ShadowToast.getLatestToast().getView();
        assertEquals(View.GONE, view.findViewById(ViewIds.text).getVisibility());
    }

    @Test
    public void failuresInsideTheToastAreCaught() {
        HijackToast.makeAndShow(RuntimeEnvironment.getApplication(), "hello", false);
        HijackToast toast = (HijackToast) ShadowToast.getLatestToast();
        // A show message whose token is not a binder makes the toast's own handler throw.
        Message bad = Message.obtain();
        bad.what = 0;
        bad.obj = "not a token";
        toast.handleMessage(bad);
        toast.runOnUiThread(() -> {
            throw new IllegalStateException("boom");
        });
    }
}
