package com.seldezo.ui.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisibilityObserverTest {
    @Test
    public void viewFollowsBothVisibilityAndEnabledData() {
        View view = new View(RuntimeEnvironment.getApplication());
        MutableLiveData<Boolean> visible = new MutableLiveData<>(false);
        MutableLiveData<Boolean> enabled = new MutableLiveData<>(true);
        VisibilityObserver onVisible = new VisibilityObserver(null, visible, enabled, view);
        EnabledStateObserver onEnabled = new EnabledStateObserver(null, visible, enabled, view);

        onVisible.onChanged(false);
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.isEnabled());

        visible.setValue(true);
        onVisible.onChanged(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.isEnabled());

        // A change of the enabled data alone refreshes the view from both values.
        enabled.setValue(false);
        onEnabled.onChanged(false);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(view.isEnabled());
    }
}
