/*
 * Copies each observed team name into the fragment's wrapper model, and nothing happens when there
 * is none.
 */
package com.seldezo.onboarding.view

import androidx.lifecycle.Observer

class TeamCreationNameObserver(
    private val fragment: TeamCreationFragment
) : Observer<String?> {
    override fun onChanged(value: String?) {
        fragment.getWrapperModel()?.setTeamName(value)
    }
}
