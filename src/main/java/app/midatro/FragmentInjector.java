package app.midatro;

import com.seldezo.team.upgrade.MidaTroFragment;

import dagger.hilt.InstallIn;

/**
 * Hilt entry point that injects MidaTroFragment fields once, from onAttach.
 */
@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = MidaTroFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface FragmentInjector {
    void injectMidaTroFragment(MidaTroFragment fragment);
}
