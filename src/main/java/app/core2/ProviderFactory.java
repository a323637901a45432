/*
 * Supplies the Logger held by ConfigModule.INSTANCE through both get and the static provide,
 * failing with a NullPointerException when that provider is null.
 */
package app.core2;

import app.di.Alias;
import app.di.ModuleSet;
import app.di.ScopedProvider;
import app.ui.Logger;

import java.util.Objects;

@dagger.internal.DaggerGenerated
@ModuleSet
@Alias
public final class ProviderFactory implements ScopedProvider<Logger>
{
	@Override
	public Logger get()
	{
		return provide();
	}

	public static Logger provide()
	{
		return Objects.requireNonNull(ConfigModule.INSTANCE.getProvider(), "Cannot return null from a non-@Nullable @Provides method");
	}
}
