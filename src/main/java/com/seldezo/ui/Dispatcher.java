/*
 * Shows a popup of choices for an anchor view in one of two modes, and hides it again. A touch
 * down posts a 200 ms hold timer. onHoldTimeout opens the hold mode, where moves highlight the
 * item under the finger and release selects it. onTouchUpDelayed opens the plain mode, where items
 * are chosen by click and previewed on focus. Both modes can add a full-screen overlay window that
 * holds a view for the current item. TouchPopupCallbacks supplies every view, and dismissAll
 * returns all gesture state to idle whenever the popup closes.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.ibnux.banten.R;

/**
 * Динамически отображает и скрывает всплывающий интерфейс для выбора одного из нескольких
 * параметров при нажатии или удержании базового представления (View).
 * <p/>
 * При удержании показывается расширенный интерфейс: пользователь ведёт пальцем по элементам
 * и выбирает элемент, отпуская палец. При обычном щелчке показывается простой интерфейс.
 */
public final class Dispatcher implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Базовое представление, при нажатии на которое отображается всплывающий интерфейс
     */
    private View anchorView;

    /**
     * Интерфейс для настройки содержимого всплывающих окон {@link Dispatcher#anchorView}
     */
    private TouchPopupCallbacks callbacks;

    /**
     * Полноэкранное окно-подложка, в котором показывается представление для выделенного
     * элемента {@link Dispatcher#popup}.
     */
    private PopupWindow overlayPopup;

    /**
     * Всплывающее окно с элементами выбора.
     */
    private PopupWindow popup;

    /**
     * Отложенное действие, которое показывает расширенный интерфейс, если {@link #anchorView}
     * удерживается достаточно долго
     */
    private DispatchRunnable2 pendingRunnable;

    /**
     * Элемент {@link #popup}, над которым сейчас находится палец
     */
    private View highlightedView;

    /**
     * Set only after onHoldTimeout has opened the popup. It turns on finger highlighting during
     * moves and selection on release.
     */
    private boolean expanded;

    /**
     * True once showPopup has succeeded since the last touch down; onTouchUpDelayed opens the
     * plain popup only while it is false.
     */
    private boolean ready;

    /**
     * The last raw screen point of the gesture. It is NaN when no gesture is tracked, and
     * updateHighlight then does nothing.
     */
    private float touchX = Float.NaN;

    private float touchY = Float.NaN;

    /**
     * A reused buffer for child screen positions during hit testing, so move events need no
     * allocation.
     */
    private final int[] location = new int[2];

    /**
     * Подключается к {@link #anchorView}, если оба параметра заданы.
     *
     * @param anchorView {@link #anchorView}
     * @param callbacks {@link #callbacks}
     */
    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    public Dispatcher(View anchorView, Dispatcher.TouchPopupCallbacks callbacks) {
        // If either argument is null, nothing is attached and every later call finds no anchor.
        if (anchorView != null && callbacks != null) {
            this.anchorView = anchorView;
            this.callbacks = callbacks;
            anchorView.setOnTouchListener(new ForwardingTouchListener(this));
            this.anchorView.setOnClickListener((View.OnClickListener)(new ClickDispatcher5(this, 3)));
            // The anchor's layout listener lets onGlobalLayout realign the popup when the anchor
            // moves.
            this.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Показывает расширенный интерфейс после задержки удержания
     */
    public static void onHoldTimeout(Dispatcher dispatcher) {
        // The pending runnable is cleared first, so a later release ends an expanded gesture
        // instead of cancelling a hold. expanded is set only if the popup actually opened.
        dispatcher.pendingRunnable = null;
        if (dispatcher.showPopup(true)) {
            dispatcher.expanded = true;
        }
    }

    /**
     * Обрабатывает щелчок по {@link #anchorView}: показывает простой интерфейс, если он ещё не показан
     */
    public static void onTouchUpDelayed(Dispatcher dispatcher) {
        // Does nothing while ready is set, that is, after a popup opened since the last touch down
        // and before it was dismissed.
        if (!dispatcher.ready) {
            dispatcher.showPopup(false);
        }
    }

    /**
     * Обрабатывает касания {@link #anchorView}: запускает отсчёт удержания, выделяет элементы
     * расширенного интерфейса при перемещении и выбирает выделенный элемент при отпускании.
     */
    public static boolean handleTouch(Dispatcher dispatcher, MotionEvent event) {
        boolean result = false;
        if (dispatcher.anchorView != null && dispatcher.anchorView.isEnabled()) {
            // Masking with 255 removes the pointer-index bits and leaves the MotionEvent action: 0
            // is down, 1 up, 2 move and 3 cancel.
            int action = event.getAction() & 255;
            if (action != 0) {
                if (action != 1) {
                    if (action != 2) {
                        if (action == 3) {
                            // A cancel before the hold fires only drops the timer. After the hold
                            // has fired, the popups close without any selection.
                            if (dispatcher.pendingRunnable != null) {
                                dispatcher.anchorView.removeCallbacks((Runnable)dispatcher.pendingRunnable);
                                dispatcher.pendingRunnable = null;
                            } else {
                                dispatcher.dismissAll();
                            }
                        }
                    } else if (dispatcher.expanded) {
                        // During an expanded gesture the move is consumed, and the highlight
                        // follows the raw screen point.
                        result = dispatcher.updateHighlight(event.getRawX(), event.getRawY());
                    } else if (dispatcher.pendingRunnable != null) {
                        // Before the hold fires, leaving the anchor widened by the touch slop on
                        // every side cancels the hold. With width 200 and slop 16, any x from -16
                        // to 216 keeps it. x here is view-local, unlike the raw point stored on
                        // down.
                        int slop = ViewConfiguration.get(dispatcher.anchorView.getContext()).getScaledTouchSlop();
                        float x = event.getX();
                        float y = event.getY();
                        if (x < -slop || y < -slop || x > (float)(dispatcher.anchorView.getWidth() + slop) || y > (float)(dispatcher.anchorView.getHeight() + slop)) {
                            dispatcher.anchorView.removeCallbacks((Runnable)dispatcher.pendingRunnable);
                            dispatcher.pendingRunnable = null;
                        }
                    }
                } else if (dispatcher.pendingRunnable != null) {
                    // A release before the hold fires only cancels the timer and selects nothing.
                    dispatcher.anchorView.removeCallbacks((Runnable)dispatcher.pendingRunnable);
                    dispatcher.pendingRunnable = null;
                } else {
                    // After an expanded gesture, the item under the finger, if there is one, is
                    // reported with clicked false. The popups close in either case.
                    if (dispatcher.expanded && dispatcher.callbacks != null && dispatcher.highlightedView != null) {
                        dispatcher.callbacks.onItemSelected(dispatcher, dispatcher.highlightedView, false);
                    }
                    dispatcher.dismissAll();
                }
            } else {
                // Resets ready for the new gesture. The hold timer is posted only when none is
                // pending, so repeated downs never stack timers.
                dispatcher.ready = false;
                if (dispatcher.pendingRunnable == null) {
                    dispatcher.touchX = event.getRawX();
                    dispatcher.touchY = event.getRawY();
                    dispatcher.pendingRunnable = new DispatchRunnable2(dispatcher, 1);
                    dispatcher.anchorView.postDelayed((Runnable)dispatcher.pendingRunnable, 200L);
                }
            }
        }

        // True only for a move that updateHighlight handled in expanded mode.
        return result;
    }

    /**
     * Удаляет существующие всплывающие окна {@link #overlayPopup} и {@link #popup}.
     */
    @SuppressLint("NewApi")
    private boolean dismissAll() {
        // Errors from dismiss are swallowed, so the state below is always reset. The result is
        // true only if the item popup existed.
        boolean wasShown = false;
        if (this.overlayPopup != null) {
            try {
                this.overlayPopup.dismiss();
            } catch (Throwable t) {}

            this.overlayPopup = null;
        }

        if (this.popup != null) {
            wasShown = true;
            View content = this.popup.getContentView();
            if (content != null) {
                // Removes the layout and click listeners from the items, so a dismissed popup no
                // longer drives this dispatcher.
                content.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                for (int i = 0; i < ((ViewGroup)content).getChildCount(); ++i) {
                    ((ViewGroup)content).getChildAt(i).setOnClickListener(null);
                }
            }

            try {
                this.popup.dismiss();
            } catch (Throwable t) {}

            this.popup = null;
        }

        // Back to idle: no highlight, a NaN point, and neither flag set.
        this.highlightedView = null;
        this.touchX = Float.NaN;
        this.touchY = Float.NaN;
        this.expanded = false;
        this.ready = false;
        return wasShown;
    }

    /**
     * Создаёт и показывает всплывающие окна
     */
    @SuppressLint("RtlHardcoded")
    private boolean showPopup(boolean showOverlay) {
        // Returns false without showing anything in any of these cases: a popup is already up,
        // there is no anchor or callbacks, createContent gives null, or a window fails to show.
        if (this.popup == null) {
            if (this.anchorView != null) {
                // Clears the anchor's pressed state before the popup appears.
                this.anchorView.setPressed(false);
                if (this.callbacks == null) {
                    return false;
                }

                ViewGroup container = this.callbacks.createContent(this, showOverlay);
                if (container == null) {
                    return false;
                }

                // The content's own layout pass also calls onGlobalLayout, which aligns the popup
                // once its measured height is known.
                container.getViewTreeObserver().addOnGlobalLayoutListener(this);
                Drawable background = this.callbacks.createBackground(this);
                // The overlay is added only when the anchor belongs to an activity whose decor
                // view and content root exist; otherwise the item popup shows alone.
                Activity activity = UiUtils.getActivity(this.anchorView);
                if (activity != null) {
                    View decorView = activity.getWindow().peekDecorView();
                    if (decorView != null) {
                        View contentRoot = decorView.findViewById(android.R.id.content);
                        if (contentRoot != null) {
                            FrameLayout overlayContainer = new FrameLayout(this.anchorView.getContext());
                            overlayContainer.setBackgroundDrawable(background);
                            // -1 is MATCH_PARENT, so the overlay fills the content root;
                            // populateOverlay places item views in the inner frame.
                            overlayContainer.setLayoutParams((ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1, -1)));
                            FrameLayout overlayHolder = new FrameLayout(this.anchorView.getContext());
                            overlayContainer.addView(overlayHolder, (ViewGroup.LayoutParams)(new FrameLayout.LayoutParams(-1, -1)));
                            this.overlayPopup = new PopupWindow(overlayContainer, -1, -1);
                            this.overlayPopup.setAnimationStyle(R.style.AnimationFade);

                            try {
                                // Gravity 0 with offset 0,0 places the full-screen overlay at the
                                // window origin. If showing fails, dismissAll clears whatever was
                                // built.
                                this.overlayPopup.showAtLocation(contentRoot, 0, 0, 0);
                            } catch (Throwable t) {
                                this.dismissAll();
                                return false;
                            }
                        }
                    }
                }

                for (int i = 0; i < container.getChildCount(); ++i) {
                    View child = container.getChildAt(i);
                    // Only enabled children with an id other than View.NO_ID (-1) become
                    // selectable items; the rest stay inert.
                    if (child.isEnabled() && child.getId() != -1) {
                        child.setOnClickListener(this);
                        child.setOnFocusChangeListener(this);
                    }
                }

                // -2 is WRAP_CONTENT. The popup takes focus only in plain mode, where keyboard
                // focus and onFocusChange apply; hold mode tracks the finger through handleTouch
                // instead.
                this.popup = new PopupWindow(container, -2, -2);
                this.popup.setAnimationStyle(R.style.AnimationFade);
                this.popup.setFocusable(!showOverlay);
                // Outside touches may dismiss it. The empty drawable gives the window a
                // background, which PopupWindow needs for that on older platform releases.
                this.popup.setOutsideTouchable(true);
                this.popup.setBackgroundDrawable((Drawable)(new BitmapDrawable()));

                int height;
                int[] location;
                try {
                    height = this.anchorView.getHeight();
                    location = new int[2];
                    this.anchorView.getLocationOnScreen(location);
                    // The popup first opens just below the anchor, since gravity 51 is TOP|LEFT.
                    // An anchor at (40, 300) with height 48 puts it at (40, 348) until
                    // onGlobalLayout realigns it.
                    int left = location[0];
                    int top = location[1] + height;
                    this.popup.showAtLocation(this.anchorView, 51, left, top);
                } catch (Throwable t) {
                    this.dismissAll();
                    return false;
                }

                // Any dismissal, including one from an outside touch, runs dismissAll, so the
                // dispatcher state matches the closed window.
                this.popup.setOnDismissListener(() -> this.dismissAll());
                this.ready = true;
                return true;
            }
        }

        return false;
    }

    /**
     * Выделяет элемент {@link #popup}, который находится под указанной точкой экрана
     */
    private boolean updateHighlight(float x, float y) {
        // Returns false when there is no popup or no tracked point; otherwise it returns true even
        // when no item is under the point.
        if (this.popup != null && !Float.isNaN(x)) {
            ViewGroup holder = (ViewGroup)this.popup.getContentView();
            if (holder == null) {
                return true;
            }
            this.touchX = x;
            this.touchY = y;
            View itemMatch = null;
            // Each child's screen box is tested. A child at (100, 500) sized 80 by 60 accepts x
            // from 100 up to, but not including, 180.
            for (int i = 0; i < holder.getChildCount(); ++i) {
                View child = holder.getChildAt(i);
                // The buffer is zeroed before each lookup; a lookup that throws skips that child.
                this.location[1] = 0;
                this.location[0] = 0;

                try {
                    child.getLocationOnScreen(this.location);
                } catch (Throwable t) {
                    continue;
                }

                // The first selectable child containing the point wins; right and bottom edges are excluded.
                if (child.isEnabled() && child.getId() != -1 && this.location[0] <= x && this.location[1] <= y && x < (float)(this.location[0] + child.getWidth()) && y < (float)(this.location[1] + child.getHeight())) {
                    itemMatch = child;
                    break;
                }
            }

            // Work happens only when the highlighted item changes: the overlay is rebuilt for the
            // new item, and pressed state marks that item alone among items with ids. With no
            // match, the highlight clears but the overlay keeps its last view.
            if (itemMatch != this.highlightedView) {
                this.highlightedView = itemMatch;
                this.populateOverlay(itemMatch);

                for (int i = 0; i < holder.getChildCount(); ++i) {
                    View child = holder.getChildAt(i);
                    if (child.getId() != -1) {
                        child.setPressed(child == this.highlightedView);
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Needs both windows, and replaces the inner frame's views with the view from createOverlay,
     * centred with gravity 17. A null item leaves the frame unchanged; missing callbacks or a null
     * overlay view leave it empty.
     */
    private void populateOverlay(View anchor) {
        if (anchor == null) {
            return;
        }
        if (this.popup != null) {
            if (this.overlayPopup != null) {
                ViewGroup overlayHolder = (ViewGroup)this.overlayPopup.getContentView();
                if (overlayHolder.getChildCount() <= 0) {
                    return;
                }
                ViewGroup oldHolder = (ViewGroup)((FrameLayout)overlayHolder.getChildAt(0));
                oldHolder.removeAllViews();
                if (this.callbacks == null) {
                    return;
                }
                View view = this.callbacks.createOverlay(this, anchor);
                if (view == null) {
                    return;
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                params.gravity = 17;
                oldHolder.addView(view, (ViewGroup.LayoutParams)params);
            }
        }
    }

    /**
     * Скрывает всплывающие окна и отсоединяется от {@link #anchorView}
     */
    @SuppressLint("NewApi")
    public final void release() {
        // Closes the popups first, then removes every listener the constructor set; after this,
        // touches are ignored.
        this.dismissAll();
        if (this.anchorView != null) {
            this.anchorView.setOnTouchListener(null);
            this.anchorView.setOnClickListener(null);
            this.anchorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            this.anchorView = null;
        }

    }

    /**
     * Заново заполняет содержимое {@link #popup} через
     * {@link TouchPopupCallbacks#bindContent(ViewGroup, com.seldezo.ui.Dispatcher, boolean)}
     * и подключает обработчики к его элементам.
     */
    public final void refresh() {
        // Rebinds the open popup for the current mode, hooks up any new selectable children and
        // updates the window. Nothing happens when no popup is shown.
        if (this.popup != null && this.anchorView != null) {
            if (this.callbacks == null) {
                return;
            }
            ViewGroup container = (ViewGroup)this.popup.getContentView();
            this.callbacks.bindContent(container, this, this.expanded);

            for (int i = 0; i < container.getChildCount(); ++i) {
                View child = container.getChildAt(i);
                if (child.isEnabled() && child.getId() != -1) {
                    child.setOnClickListener(this);
                    child.setOnFocusChangeListener(this);
                }
            }

            this.popup.update();
        }
    }

    /**
     * Сообщает о выборе элемента {@link #popup}, по которому был выполнен щелчок, и скрывает окна
     *
     * @param view представление (View), по которому был выполнен щелчок
     */
    @Override
    public final void onClick(View view) {
        // Only direct children of the popup's content count as a selection, reported with clicked
        // true. Any click, whether it selects or not, closes the popups.
        if (view != null && this.popup != null) {
            View content = this.popup.getContentView();
            if (view != null && view.getParent() == content && this.callbacks != null) {
                this.callbacks.onItemSelected(this, view, true);
            }
        }

        this.dismissAll();
    }

    /**
     * Показывает в {@link #overlayPopup} представление для элемента, получившего фокус,
     * если расширенный интерфейс не активен
     *
     * @param view представление, получившее или потерявшее фокус
     * @param hasFocus получило ли представление фокус
     */
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Focus changes drive the overlay only in plain mode; in hold mode the finger highlight
        // drives it.
        if (hasFocus && !this.expanded && view != null) {
            this.populateOverlay(view);
        }

    }

    /**
     * Выравнивает {@link #popup} по {@link #anchorView} и обновляет выделение
     * в расширенном режиме
     */
    @Override
    public final void onGlobalLayout() {
        if (this.anchorView != null) {
            if (this.popup != null) {
                View contents = this.popup.getContentView();
                if (contents != null) {
                    int height = contents.getMeasuredHeight();
                    int[] location = new int[2];
                    this.anchorView.getLocationOnScreen(location);

                    try {
                        // Aligns the popup's bottom with the anchor's bottom: anchor top 300,
                        // height 48, popup height 200 give 148; -1 keeps the current size. Not
                        // forced: an update lays the popup out again, which calls this again.
                        this.popup.update(location[0], location[1] - height + this.anchorView.getHeight(), -1, -1, false);
                    } catch (Throwable t) {
                    }
                }

                // Runs the hit test again at the last point, so the highlight stays correct after
                // the items move.
                if (this.expanded) {
                    this.updateHighlight(this.touchX, this.touchY);
                }

            }
        }
    }

    public final void dismiss() {
        this.dismissAll();
    }

    /**
     * Reflects only the item popup, not the overlay.
     */
    public final boolean isShowing() {
        return this.popup != null;
    }

    /**
     * Supplies every view. createContent gives the item container, with the flag true for hold
     * mode; createBackground gives the overlay background; createOverlay gives the view for one
     * item; bindContent refills an open container. onItemSelected reports a choice, with clicked
     * true from a click and false from a hold release.
     */
    public interface TouchPopupCallbacks {
        Drawable createBackground(Dispatcher dispatcher);

        ViewGroup createContent(Dispatcher dispatcher, boolean overlay);

        void onItemSelected(Dispatcher dispatcher, View view, boolean clicked);

        void bindContent(ViewGroup content, Dispatcher dispatcher, boolean overlay);

        View createOverlay(Dispatcher dispatcher, View view);
    }
}
