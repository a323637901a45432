package app.contacts.model

interface ContactTagged : ChannelContact {
    /**
     * A null tag list is distinct from an empty one; callers check both.
     */
    val tags: List<String>?
    /** How many users take part, the account included. */
    fun getUsersCount(): Int
}
