/*
 * When run, sets the given call view model's activeData to true.
 */
package app.dispatch

class EnableAcceptRunnable(private val viewModel: CallInfoViewModel):Runnable
{
	override fun run()
	{
		viewModel.activeData.value = true
	}
}
