/*
 * Callback interface that BaseDialog.refresh() invokes on the target passed to its constructor.
 */
package com.seldezo.ui;

public interface Refreshable {

	public void refresh();

}
