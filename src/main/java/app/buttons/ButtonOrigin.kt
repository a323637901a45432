/*
 * Lists where a button binding comes from. byName matches exact constant names only, so a
 * differently-cased name gives null.
 */
package app.buttons

enum class ButtonOrigin {
	Screen,
	Notification,
	History,
	HomeScreenWidget,
	Wearable,
	Sdk,
	Emergency,
	Hardware,
	BluetoothSpp,
	Media,
	Headset1,
	Headset2,
	Headset3,
	BluetoothLe,
	CodaWheel,
	Plantronics,
	RennoTia,
	Dellking,
	Blacklist,
	Vox,
	Voice,
	Overlay,
	CarMode;

	companion object {
		val byName: Map<String, ButtonOrigin> = ButtonOrigin.values().associateBy { it.name }
	}
}
