package team

import android.app.Activity
import androidx.lifecycle.ViewModelProvider
import app.language.TextFormatter
import app.ui.Customizations
import javax.inject.Provider

/**
 * The team member and channel deletion dialogs of a screen, with what they are built from: the
 * screen, its view model factory, the app's texts and the server settings. The screen's injector
 * creates it and the screen keeps it.
 */
class TeamDeletionUi(
    val activity: Activity,
    val viewModelFactory: ViewModelProvider.Factory,
    val texts: TextFormatter,
    val settings: Provider<Customizations>
)
