package com.seldezo.ui;

import android.os.Bundle;

// A provider for the Android framework bundles.
public interface BundleProvider {
    /**
     * Implementations map an integer id to a Bundle.
     */
    Bundle getBundle(int id);
}
