package invite;

import app.invite.ResendDialogFragment;

import dagger.hilt.InstallIn;

/**
 * Hilt entry point that injects ResendDialogFragment fields.
 */
@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = ResendDialogFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface InviteInjector {
    void inject(ResendDialogFragment dialog);
}
