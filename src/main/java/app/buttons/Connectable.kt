/*
 * Pairs a connection state with disconnect and derives a numeric code from it.
 */
package app.buttons

interface Connectable {
	// 4 while connected, -1 otherwise
	val connectionCode: Int
		get() = if (connection.isConnected) 4 else -1

	val connection: ConnectionState
	fun disconnect()
}
