package contacts

/**
 * The signed-in account's contacts as the team and invite repositories are given them.
 */
interface ContactsStore

object ContactsStoreImpl : ContactsStore
