package app.request;

import account.session.AccountPolicy;
import account.session.AccountState;
import account.session.AuthMode;
import androidx.annotation.Nullable;
import events.Event;

/** Pending action with its policy and completion callback */
public final class PendingAction extends Event {

	/* True if the action is silent
	 * */
	public boolean silent;

	 public boolean primary;

	/** The policy passed on creation, if any
	 * */
	public @Nullable AccountPolicy handler;

	/** The account state attached to the action, if any
	 * */
	public @Nullable AccountState observer;

    /** Callback to run on completion, if any
	 * */
	public @Nullable Runnable completion;

	/**
	 * The observer field is never set here and starts null.
	 */
	public PendingAction(boolean silent_, @Nullable AccountPolicy handler_, @Nullable Runnable completion) {
		super(21);
		silent = silent_;
		// True only when a policy is given and its sign-in type is the SignedOut instance,
		// compared by identity.
		primary = handler_ != null && handler_.getSignInType() == AuthMode.SignedOut.INSTANCE;
		handler = handler_;
		this.completion = completion;
	}
}
