package model

/**
 * A name the account's directory shows for a user, with the full name and job title it gives.
 */
class DisplayNameInfo(val name: String, val fullName: String?, val jobTitle: String?)
