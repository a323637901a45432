/*
 * Display name plus two optional tokens; hasTokens checks whether either exists.
 */
package account

class AccountData(val displayName: String, val firstToken: ByteArray?, val secondToken: ByteArray?) {
    fun hasTokens(): Boolean {
        return this.firstToken != null || this.secondToken != null
    }
}
