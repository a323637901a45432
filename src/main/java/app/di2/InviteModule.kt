/*
 * Supplies invite bindings and a dialog theme to Hilt's fragment and view-model components. The
 * invite interfaces map to their implementations, and the theme is read from a config flag.
 */
package app.di2

import invite.NotificationCallback
import app.invite.InviteStorage
import app.invite.InviteStorageImpl
import app.ui.AppGlobals
import com.ibnux.banten.R
import com.seldezo.plugininvite.InviterImpl
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn

@Module
@InstallIn(dagger.hilt.android.components.FragmentComponent::class, dagger.hilt.android.components.ViewModelComponent::class)
internal interface InviteModule {

    @Binds
    fun bindInviter(inviterImpl: InviterImpl): NotificationCallback

    @Binds
    fun bindInviteStorage(inviteStorageImpl: InviteStorageImpl): InviteStorage

    companion object {

        /**
         * Runs on each injection: a true flag gives the white material dialog style and false the
         * black one. ThemeQualifier lets callers ask for this Int as the theme.
         */
        @ThemeQualifier
        @Provides
        fun dialogTheme() = when (AppGlobals.config.booleanEntryAlias().value) {
            true -> R.style.Dialog_White_Material
            false -> R.style.Dialog_Black_Material
        }

    }

}
