package team

import android.app.Activity
import androidx.lifecycle.ViewModelProvider
import app.language.TextFormatter
import app.ui.AccountSettings
import javax.inject.Provider

/**
 * What the team member and channel deletion dialogs of an activity are built from: the activity,
 * its view-model factory, the texts and the account settings.
 */
class TeamDeletionUi(
    val activity: Activity,
    val viewModelFactory: ViewModelProvider.Factory,
    val texts: TextFormatter,
    val settings: Provider<AccountSettings>
)
