/*
 * Kotlin `Function0` that posts a task built from the profile activity with kind 1 onto that
 * activity's `uiHandler`. It returns `Unit`.
 */
package com.seldezo.ui;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ProfileInviteAction
implements Function0 {
   public final ProfileActivity activity;

   @Override
   public final Object invoke() {
      SeldezoActivityBase base = this.activity;
      int flags = ProfileActivity.LAYOUT_FLAGS;
      base.uiHandler.post(new com.google.firebase.messaging.m_2(base, 1));
      return Unit.INSTANCE;
   }

   public ProfileInviteAction(ProfileActivity activity) {
      this.activity = activity;
   }
}
