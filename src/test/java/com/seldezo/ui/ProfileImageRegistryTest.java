package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileImageRegistryTest {
    private static final class Screen implements ByteArrayCallback {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onReset() {
            seen.add("reset");
        }

        @Override
        public void setTarget(byte[] first, byte[] second) {
            seen.add(first.length + "/" + second.length);
        }
    }

    @Test
    public void pictureTakenWhileNoScreenListensWaitsForTheFirstOne() {
        // No listener: only the latest pair is kept.
        ProfileImageRegistry.setImage(new byte[1], new byte[1]);
        ProfileImageRegistry.setImage(new byte[4], new byte[2]);

        Screen screen = new Screen();
        ProfileImageRegistry.addListener(screen);
        assertTrue(ProfileImageRegistry.flushPendingImage());
        // Delivered once, then forgotten.
        assertFalse(ProfileImageRegistry.flushPendingImage());

        ProfileImageRegistry.setImage(new byte[8], new byte[3]);
        ProfileImageRegistry.clearImage();
        ProfileImageRegistry.removeListener(screen);
        ProfileImageRegistry.setImage(new byte[9], new byte[9]);

        assertEquals(List.of("4/2", "8/3", "reset"), screen.seen);
        // The pair set after the screen left waits for the next one.
        assertTrue(ProfileImageRegistry.flushPendingImage());
    }
}
