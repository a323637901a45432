package settings

/**
 * Holder of the settings item types; BaseSettingsItem2 extends its item base.
 */
class SettingsItems {
    abstract class AbstractSettingsItem
}
