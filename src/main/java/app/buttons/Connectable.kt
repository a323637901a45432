package app.buttons

/**
 * connectionCode has a default, so implementers supply only connectionState and disconnect.
 */
interface Connectable {
	// 4 while connected, -1 otherwise
	val connectionCode: Int
		get() = if (connectionState().isConnected) 4 else -1

	fun connectionState(): ConnectionState
	fun disconnect()
}
