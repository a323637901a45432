package com.seldezo.plugininvite

import com.seldezo.plugins.PlugInEnvironment

/**
 * Initializer for the lazy team flag. It reads the account type when first asked.
 */
internal class InviteViewModelSettingsProvider(private val environment: PlugInEnvironment) :
  () -> Boolean {
  override fun invoke(): Boolean {
    return environment.getAccountType().isTeam
  }
}
