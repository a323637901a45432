package app.crypto

/**
 * The device's RSA key as the team API signs with it: its credentials sign a text.
 */
typealias RsaKeyService = Keyring
