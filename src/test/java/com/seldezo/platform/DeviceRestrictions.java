/*
 * Test helper: the managed configuration as a device gives it (every test's shadow, through
 * robolectric.properties). Robolectric's RestrictionsManager answers null until a test sets
 * restrictions; a device answers an empty bundle where the management sets none.
 */
package com.seldezo.platform;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

@Implements(RestrictionsManager.class)
public class DeviceRestrictions extends ShadowRestrictionsManager {
    @Implementation
    @Override
    protected Bundle getApplicationRestrictions() {
        Bundle restrictions = super.getApplicationRestrictions();
        return restrictions != null ? restrictions : new Bundle();
    }
}
