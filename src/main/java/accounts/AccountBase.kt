/*
 * Adds no members to FileNode; AccountStore.getAccountSettings returns this type.
 */
package accounts

import app.icons.FileNode

interface AccountBase : FileNode {
}
