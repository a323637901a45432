/*
 * Runs dependency injection once, as soon as the activity's context becomes available, by
 * registering a `ContextAvailableListener` in the constructor.
 */
package com.seldezo.ui;

abstract class BaseAddAccountActivity extends SeldezoActivity {
   private boolean injected = false;

   BaseAddAccountActivity() {
      this.addOnContextAvailableListener(new ContextAvailableListener(this));
   }

   @Override
   protected final void injectDependencies() {
      if (!this.injected) {
         this.injected = true;
         ((AddAccountComponent) this.generatedComponent()).inject((AddAccountActivity) this);
      }

   }
}
