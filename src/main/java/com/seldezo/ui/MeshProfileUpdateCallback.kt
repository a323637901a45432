package com.seldezo.ui

internal class MeshProfileUpdateCallback(private val activity: MeshBaseProfileActivity<*>)
    : Function1<ProfileEditorBase.SaveResult, Unit> {

    /**
     * The save result is ignored; it always posts UserTaskRunnable(activity, 0) (the saved-profile refresh) to the UI thread.
     */
    override fun invoke(result: ProfileEditorBase.SaveResult) {
        activity.runOnUiThread(UserTaskRunnable(activity, 0))
    }
}
