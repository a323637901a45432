package com.seldezo.ui

internal class MeshProfileUpdateCallback(private val activity: MeshBaseProfileActivity<ProfileEditorBase>)
    : Function1<ProfileEditorBase.SaveResult, Unit> {

    /**
     * The save result is ignored; it always posts MeshProfileTask(activity, 0) to the UI thread.
     */
    override fun invoke(result: ProfileEditorBase.SaveResult) {
        activity.runOnUiThread(MeshProfileTask(activity, 0))
    }
}
