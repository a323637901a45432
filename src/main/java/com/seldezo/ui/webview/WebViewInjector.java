package com.seldezo.ui.webview;

import com.seldezo.team.channelcreation.TeamChannelCreationFragment;

import dagger.hilt.InstallIn;

/**
 * Hilt entry point that injects TeamChannelCreationFragment fields once, from onAttach.
 */
@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = TeamChannelCreationFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface WebViewInjector {
    void injectTeamChannelCreationFragment(TeamChannelCreationFragment fragment);
}
