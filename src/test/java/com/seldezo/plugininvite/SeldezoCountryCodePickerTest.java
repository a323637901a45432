package com.seldezo.plugininvite;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeldezoCountryCodePickerTest {
    /** The invite screen's picker tells its listener the current code at once, then each change. */
    @Test
    public void listenerHearsCurrentAndChangedCode() {
        SeldezoCountryCodePicker picker = new SeldezoCountryCodePicker(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light));
        picker.setCountryForPhoneCode(1);
        List<String> heard = new ArrayList<>();
        picker.setSeldezoListener(heard::add);
        picker.setCountryForPhoneCode(44);
        assertEquals(List.of("1", "44"), heard);
    }
}
