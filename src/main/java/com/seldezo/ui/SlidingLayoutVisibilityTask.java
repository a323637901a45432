/*
 * A runnable that applies a stored visibility value to a sliding layout when it runs.
 */
package com.seldezo.ui;

public final class SlidingLayoutVisibilityTask implements Runnable
{
	@Override
	public final void run()
	{
		SlidingLinearLayout layout = this.layout;
		int visibility = this.visibility;
		layout.setVisibility(visibility);
	}

	public final SlidingLinearLayout layout;
	public final int visibility;

	public SlidingLayoutVisibilityTask(SlidingLinearLayout layout, int visibility)
	{
		this.layout = layout;
		this.visibility = visibility;
	}
}
