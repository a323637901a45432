package team.api

/**
 * Provides the host name of the team API server.
 */
interface HostProvider {
    val host: String
}
