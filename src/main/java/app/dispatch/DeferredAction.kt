/*
 * Runnable that acts on its owner by a kind code: kind 0 refreshes a CallViewModel's end-call
 * fields, any other kind calls updatePttState on a KeyDispatcher while holding its monitor.
 */
package app.dispatch

import app.button.KeyDispatcher

class DeferredAction(private val owner: Any, private val kind: Int):Runnable
{
	override fun run()
	{
		when (kind)
		{
			0 ->
			{
				// The owner must match the kind, or the cast throws ClassCastException.
				val viewModel = owner as CallViewModel
				val allowed = CallViewModel.Companion.isEndCallAllowed(viewModel)
				// setValue must run on the main thread, so this runnable must be run there.
				CallViewModel.Companion.canEndCallLiveOf(viewModel).setValue(allowed)
				CallViewModel.Companion.endCallHiddenLiveOf(viewModel).setValue((allowed).not())
			}
			
			else ->
			{
				val arg = owner as KeyDispatcher
				synchronized(arg)
				{
					arg.updatePttState()
				}
			}
		}
	}
}
