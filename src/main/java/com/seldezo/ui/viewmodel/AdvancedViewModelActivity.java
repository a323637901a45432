package com.seldezo.ui.viewmodel;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import app.audio.settings.CharSequenceSpinnerAdapter;
import app.language.TextFormatter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import javax.inject.Inject;

/**
 * Root of every screen: Hilt injection of the language manager, and the view state that the
 * visibility and enabled observers keep in step with their live data.
 */
public abstract class AdvancedViewModelActivity extends Hilt_AdvancedViewModelActivity {
    @Inject
    TextFormatter languageManager;

    protected AdvancedViewModelActivity() {
        super();
    }

    // Subclasses inject their own members here; each Hilt listener calls its own level once.
    protected void injectDependencies() {
        inject();
    }

    // Screen state that SeldezoActivityBase keeps: alive between create and finish, one current
    // dialog, and refreshes of content and appearance.
    public abstract boolean isAlive();

    @Nullable
    public abstract Dialog getCurrentDialog();

    public abstract void setCurrentDialog(Dialog value);

    public abstract void dismissCurrentDialog();

    public abstract void onUiRefresh();

    public abstract void onAppearanceChanged();

    // Screens fill their texts here once their views exist; they call it themselves.
    protected void onLoaded() {
    }

    // Called once the content is set up, before the screen is first shown.
    protected void onPrepare() {
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onPrepare();
    }

    // Both observers recompute the view from both sources: shown while the visibility data is
    // true, enabled while it is shown and the enabled data is not false.
    public static void onVisibilityChanged(AdvancedViewModelActivity activity, LiveData visibilityLiveData, LiveData enabledLiveData, View view) {
        boolean visible = Boolean.TRUE.equals(visibilityLiveData.getValue());
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setEnabled(visible && !Boolean.FALSE.equals(enabledLiveData.getValue()));
    }

    public static void onEnabledChanged(AdvancedViewModelActivity activity, LiveData visibilityLiveData, LiveData enabledLiveData, View view) {
        onVisibilityChanged(activity, visibilityLiveData, enabledLiveData, view);
    }

    // Live data binders of the settings screens. Each keeps a view in step with its data while
    // this screen lives. A view shown by "visible" is enabled while "enabled" is not false;
    // otherwise it is enabled while "enabled" holds true and "disabled" does not.

    // True while the text is neither null nor empty.
    protected LiveData<Boolean> nonEmpty(LiveData<String> text) {
        NonEmptyStringFunction check = new NonEmptyStringFunction(this);
        return Transformations.map(text, value -> (Boolean) check.apply(value));
    }

    protected void bindVisibility(View view, LiveData<Boolean> visible) {
        bindState(view, visible, null);
    }

    // Text data sets the text of a text view; boolean data shows or hides the view.
    protected void bindView(View view, LiveData<?> data) {
        data.observe(this, value -> {
            if (value instanceof Boolean) {
                view.setVisibility((Boolean) value ? View.VISIBLE : View.GONE);
            } else if (view instanceof TextView) {
                ((TextView) view).setText((CharSequence) value);
            }
        });
    }

    protected void bindText(TextView view, @Nullable LiveData<String> text) {
        bindText(view, text, null, null, null, null);
    }

    protected void bindText(TextView view, @Nullable LiveData<String> text, @Nullable LiveData<String> description, @Nullable LiveData<Boolean> visible) {
        bindText(view, text, description, visible, null, null);
    }

    protected void bindText(TextView view, @Nullable LiveData<String> text, @Nullable LiveData<String> description, @Nullable LiveData<Boolean> visible, @Nullable LiveData<Boolean> enabled) {
        bindText(view, text, description, visible, enabled, null);
    }

    // The description is read out as the view's content description.
    protected void bindText(TextView view, @Nullable LiveData<String> text, @Nullable LiveData<String> description, @Nullable LiveData<Boolean> visible, @Nullable LiveData<Boolean> enabled, @Nullable LiveData<Boolean> disabled) {
        if (text != null) {
            text.observe(this, view::setText);
        }
        if (description != null) {
            description.observe(this, view::setContentDescription);
        }
        if (visible != null) {
            bindState(view, visible, enabled);
        } else if (enabled != null) {
            enabled.observe(this, new TextViewEnabledObserver(view, disabled));
        } else if (disabled != null) {
            disabled.observe(this, value -> view.setEnabled(!Boolean.TRUE.equals(value)));
        }
    }

    protected void bindSwitch(CompoundButton view, MutableLiveData<Boolean> checked, @Nullable LiveData<String> title) {
        bindSwitch(view, checked, title, null, null, null);
    }

    protected void bindSwitch(CompoundButton view, MutableLiveData<Boolean> checked, @Nullable LiveData<String> title, @Nullable LiveData<String> description, @Nullable LiveData<Boolean> enabled) {
        bindSwitch(view, checked, title, description, enabled, null);
    }

    // A toggle writes the checked data unless "disabled" holds true.
    protected void bindSwitch(CompoundButton view, MutableLiveData<Boolean> checked, @Nullable LiveData<String> title, @Nullable LiveData<String> description, @Nullable LiveData<Boolean> enabled, @Nullable LiveData<Boolean> disabled) {
        bindText(view, title, description, null, null, null);
        checked.observe(this, new CheckBoxBinder(view, disabled, checked, null));
        if (enabled != null) {
            enabled.observe(this, new CheckBoxEnabler(view, disabled));
        } else if (disabled != null) {
            disabled.observe(this, value -> view.setEnabled(!Boolean.TRUE.equals(value)));
        }
    }

    protected void bindSpinner(Spinner view, CharSequenceSpinnerAdapter adapter, MutableLiveData<Integer> selection, LiveData<List<String>> items) {
        bindSpinner(view, adapter, selection, items, null, null);
    }

    protected void bindSpinner(Spinner view, CharSequenceSpinnerAdapter adapter, MutableLiveData<Integer> selection, LiveData<List<String>> items, @Nullable LiveData<Boolean> enabled) {
        bindSpinner(view, adapter, selection, items, enabled, null);
    }

    // The picked position is written to the selection data.
    protected void bindSpinner(Spinner view, CharSequenceSpinnerAdapter adapter, MutableLiveData<Integer> selection, LiveData<List<String>> items, @Nullable LiveData<Boolean> enabled, @Nullable LiveData<Boolean> disabled) {
        view.setAdapter(adapter);
        items.observe(this, new SpinnerListUpdateWithSelection(view, adapter, enabled, disabled, selection));
        selection.observe(this, new SpinnerSelectionRestorer(view, adapter, selection));
        if (enabled != null) {
            enabled.observe(this, new SpinnerEnabler(view, disabled, adapter));
        }
        if (disabled != null) {
            disabled.observe(this, new InverseSpinnerEnabler(view, enabled, adapter));
        }
    }

    // The picked position goes to the callback, which decides whether the selection changes.
    protected void bindSpinner(Spinner view, CharSequenceSpinnerAdapter adapter, LiveData<Integer> selection, LiveData<List<String>> items, @Nullable LiveData<Boolean> enabled, @Nullable LiveData<Boolean> disabled, Function1<Integer, Unit> callback) {
        view.setAdapter(adapter);
        items.observe(this, new SpinnerListUpdateObserver(view, adapter, enabled, disabled, selection, callback));
        selection.observe(this, new SpinnerSelectionSyncObserver(view, adapter, selection));
        if (enabled != null) {
            enabled.observe(this, new SpinnerEnabledObserver(view, disabled, adapter));
        }
        if (disabled != null) {
            disabled.observe(this, new InverseSpinnerEnabledObserver(view, enabled, adapter));
        }
    }

    protected void bindSeekBar(SeekBar view, MutableLiveData<Integer> progress, @Nullable Integer max, @Nullable LiveData<Integer> secondary, @Nullable LiveData<Boolean> enabled) {
        bindSeekBar(view, progress, max, secondary, enabled, null);
    }

    // Moves by the user write the progress data; the secondary data shows a second level.
    protected void bindSeekBar(SeekBar view, MutableLiveData<Integer> progress, @Nullable Integer max, @Nullable LiveData<Integer> secondary, @Nullable LiveData<Boolean> enabled, @Nullable LiveData<Boolean> disabled) {
        if (max != null) {
            view.setMax(max);
        }
        if (secondary != null) {
            secondary.observe(this, value -> view.setSecondaryProgress(value != null ? value : 0));
        }
        progress.observe(this, value -> view.setProgress(value != null ? value : 0));
        view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    progress.setValue(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (enabled != null) {
            enabled.observe(this, new SeekBarEnabler(view, disabled));
        } else if (disabled != null) {
            disabled.observe(this, value -> view.setEnabled(!Boolean.TRUE.equals(value)));
        }
    }

    protected void bindImage(ImageView view, @Nullable LiveData<Drawable> image, @Nullable LiveData<Boolean> enabled, @Nullable LiveData<Boolean> disabled) {
        if (image != null) {
            image.observe(this, view::setImageDrawable);
        }
        if (enabled != null) {
            enabled.observe(this, value -> view.setEnabled(Boolean.TRUE.equals(value) && (disabled == null || !Boolean.TRUE.equals(disabled.getValue()))));
        }
        if (disabled != null) {
            disabled.observe(this, value -> view.setEnabled((enabled == null || Boolean.TRUE.equals(enabled.getValue())) && !Boolean.TRUE.equals(value)));
        }
    }

    // Shows the view while "visible" holds true, enabled while "enabled" is not false.
    private void bindState(View view, LiveData<Boolean> visible, @Nullable LiveData<Boolean> enabled) {
        LiveData<Boolean> enabledData = enabled != null ? enabled : new MutableLiveData<>(true);
        visible.observe(this, new VisibilityObserver(this, visible, enabledData, view));
        if (enabled != null) {
            enabled.observe(this, new EnabledStateObserver(this, visible, enabledData, view));
        }
    }

    // Drops the shown state so the next resume starts over.
    public static void reset(AdvancedViewModelActivity activity) {
        activity.recreate();
    }
}
