/*
 * Observer that forwards each Boolean value to one of two handlers chosen by kind, with first and
 * second cast to the types that handler expects.
 */
package app.dispatch;

import android.widget.EditText;
import android.widget.ImageButton;

import androidx.lifecycle.Observer;

import com.seldezo.onboarding.view.EmailEditFragment;

public final class EmailFieldObserver implements Observer {
   public final Object first;
   public final Object second;
   public final int kind;

   public EmailFieldObserver(Object first, Object second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onChanged(Object value) {
      switch(this.kind) {
      case 0:
         // Kind 0 reads first as the DispatchQueueView and second as the ImageButton.
         DispatchQueueView.onNextEnabledChanged((DispatchQueueView)this.first, (ImageButton)this.second, (Boolean)value);
         return;
      default:
         // Other kinds swap the roles: first is the EditText and second the EmailEditFragment.
         EmailEditFragment.onEmailStateChanged((EditText)this.first, (EmailEditFragment)this.second, (Boolean)value);
      }
   }
}
