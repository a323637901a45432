/*
 * Provides a single-line, centered caption field limited to 280 characters with a Done action. It
 * shows the keyboard when made visible, hides it otherwise, and reports IME back presses to an
 * optional listener.
 */
package com.seldezo.ui.camera;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.seldezo.ui.EmojiEditText;
import com.seldezo.ui.KeyboardUtils;

public class CaptionView extends EmojiEditText {
   private ImeBackListener imeBackListener;

   public CaptionView(Context context) {
      super(context);
      this.initView();
   }

   public CaptionView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initView();
   }

   private void initView() {
      this.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)});
      this.setGravity(Gravity.CENTER);
      this.setInputType(114689);
      this.setSingleLine(true);
      // setSingleLine(true) sets one line and horizontal scrolling, so these calls come after it
      // to override both.
      this.setMaxLines(10);
      this.setHorizontallyScrolling(false);
      this.setImeOptions(EditorInfo.IME_ACTION_DONE);
   }

   @Override
   public final boolean onKeyPreIme(int keyCode, KeyEvent event) {
      // Reacts only on ACTION_UP, so a single press notifies the listener once. The event still
      // goes to super and is not consumed.
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && this.imeBackListener != null) {
         this.imeBackListener.onImeBack();
      }

      return super.onKeyPreIme(keyCode, event);
   }

   public void setOnEditTextImeBackListener(ImeBackListener listener) {
      this.imeBackListener = listener;
   }

   @Override
   public void setVisibility(int visibility) {
      super.setVisibility(visibility);
      // 0 is View.VISIBLE; both INVISIBLE and GONE hide the keyboard.
      if (visibility == 0) {
         this.requestFocus();
         KeyboardUtils.showKeyboard(this);
      } else {
         KeyboardUtils.hideViewKeyboard(this);
      }

   }

   public interface ImeBackListener {
      void onImeBack();
   }
}
