/*
 * Base for PlugInActivity that injects dependencies once. The constructor registers a context
 * listener, and the first callback injects through the generated component.
 */
package com.seldezo.platform.plugins;

import com.seldezo.ui.SeldezoActivity;

public abstract class Hilt_PlugInActivity extends SeldezoActivity {
  private boolean injected2 = false;
  @Override
  protected final void injectDependencies() {
    if (!injected2) {
      // The flag is set before injecting, so any later callback does nothing.
      injected2 = true;
      ((PlugInActivityInjector) generatedComponent()).inject(((PlugInActivity)this));

    }
  }
  Hilt_PlugInActivity() {
    super();

    addOnContextAvailableListener(new ContextAvailableListener(this));
  }
}
