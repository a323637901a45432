/*
 * Observer whose kind selects how each new string is used: kind 0 tells an ActiveCallView its name
 * changed, kind 1 shows the string as a TextInputLayout error, and any other kind loads it as a
 * URL in a SignInWebViewFragment.
 */
package app.dispatch;

import androidx.lifecycle.Observer;

import com.google.android.material.textfield.TextInputLayout;

import app.signin2.SignInWebViewFragment;

public final class MultiStringObserver implements Observer {
   public final int kind;
   public final Object target;

   public MultiStringObserver(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void onChanged(Object value) {
      switch(this.kind) {
      case 0:
         ActiveCallView owner = (ActiveCallView)this.target;
         String name = (String)value;
         // The new name is not passed on; only the view is notified.
         ActiveCallView.onNameUpdated(owner);
         return;
      case 1:
         TextInputLayout layout = (TextInputLayout)this.target;
         String error = (String)value;
         boolean isEmpty;
         // A null or empty string clears the error: "" becomes null, so setError(null) removes the
         // message.
         if (error != null && error.length() != 0) {
            isEmpty = false;
         } else {
            isEmpty = true;
         }

         if (isEmpty) {
            error = null;
         }

         layout.setError((CharSequence)error);
         return;
      default:
         SignInWebViewFragment.loadUrl((SignInWebViewFragment)this.target, (String)value);
      }
   }
}
