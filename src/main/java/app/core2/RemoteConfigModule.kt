/*
 * Declares an empty Hilt module installed in the activity component.
 */
package app.core2

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent as ScreenScope

@Module
@InstallIn(ScreenScope::class)
interface RemoteConfigModule
