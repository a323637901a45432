/*
 * BaseSettingsItem2 extends AbstractSettingsItem and adds no members.
 */
package com.seldezo.ui

import settings.SettingsItems.AbstractSettingsItem

class BaseSettingsItem2 : AbstractSettingsItem()
