package presence

/**
 * An action run against the client, such as sending the own status again.
 */
interface ClientAction {
    fun execute()
}
