package app.appearance

import com.seldezo.ui.SeldezoBaseApplication

/*
 * The appearance screen's bindings between its controls and its settings.
 */

/**
 * Selected language row to the stored language code ("" for the automatic entry).
 */
class LanguageSelectionObserver(private val viewModel: AppearanceViewModel) : (Int) -> String {
    override fun invoke(index: Int): String = AppearanceViewModel.getLanguageCode(viewModel, index)
}

/**
 * Selected theme row (0 black, 1 white) to the stored theme flag.
 */
class ThemeSelectionObserver(private val viewModel: AppearanceViewModel) : (Int) -> Boolean {
    override fun invoke(index: Int): Boolean = index == 1
}

/**
 * Font boost steps of 25 percent to the stored boost.
 */
class BoostSettingObserver(private val viewModel: AppearanceViewModel) : (Int) -> Int {
    override fun invoke(steps: Int): Int = steps * 25
}

/**
 * The committed boost steps changed: the label follows.
 */
class BoostStepsObserver(private val viewModel: AppearanceViewModel) : (Int?) -> Unit {
    override fun invoke(steps: Int?) = viewModel.updateFontLabel()
}

/**
 * The boost steps being dragged changed: the label follows.
 */
class OtherBoostStepsObserver(private val viewModel: AppearanceViewModel) : (Int?) -> Unit {
    override fun invoke(steps: Int?) = viewModel.updateFontLabel()
}

/**
 * The orientation lock switch to the stored orientation: the screen's current one while locked,
 * -1 (unspecified) while not.
 */
class OrientationObserver(private val viewModel: AppearanceViewModel) : (Boolean) -> Int {
    override fun invoke(locked: Boolean): Int =
        if (locked) SeldezoBaseApplication.getInstance().getScreenOrientation() else -1
}
