/*
 * Performs one background operation chosen by mode on an untyped target, casting the target to the
 * type that mode requires, so a mismatched target throws ClassCastException. The account branch
 * clears, for one user and network, the history, the stored recents, the recent-image keys, the
 * session settings, the contact cache entry, the cross-link icon and the picture file.
 */
package app.account

import accounts.Account2
import app.channel.UserCacheModule
import app.core.LocalFileStore
import app.core2.AppStorage
import app.core2.ImageUtils
import app.history2.HistoryQueue
import app.profile2.CrossLinkIconCache
import app.profile2.ProfileFiles
import app.ui.SyncController
import com.seldezo.ui.LocaleManager

// mode 0: delete an account's local data, 1: delete profile files in a directory, otherwise: load locales
class CleanupTask(val target: Any, val mode: Int) : SyncController.Operation {
    override fun execute() {
        when (mode) {
            0 -> {
                with(target as Account2) {
                    val userName = getUsername()
                    val networkUrl = getServerUrl()
                    // History is deleted even for an empty username; the storage steps below all
                    // require a non-empty one.
                    HistoryQueue.deleteHistory(userName, networkUrl)
                    if (!ImageUtils.isEmpty(userName)) {
                        val instance = AppStorage.getInstance()
                        val recentsPath = app.account.Account2.getRecentsPath(userName, networkUrl)
                        instance.remove(recentsPath)
                        val accountId = app.account.Account2.makeId(userName, networkUrl)
                        // Each string in this array is itself a storage key to remove; a null
                        // array means none are listed.
                        val arrayString = instance.getStringArray("recent-image-$accountId-")
                        arrayString?.let {
                            for (item in it) {
                                instance.remove(item)
                            }
                        }
                    }
                    if (!ImageUtils.isEmpty(userName)) {
                        // The store from StoreModule is a SessionCache, whose setCredentials drops
                        // the cached session and removes the stored settings path.
                        StoreModule.provideStore().setCredentials(userName, networkUrl)
                        UserCacheModule.provideUserCache().onContactUpdated(userName, networkUrl)
                        CrossLinkIconCache.removeCachedIcon(userName, networkUrl)
                    }
                    if (!ImageUtils.isEmpty(userName)) {
                        val instance = AppStorage.getInstance()
                        val pictureFileName = app.account.Account2.getPicturePath(userName, networkUrl)
                        instance.remove(pictureFileName)
                    }
                }
            }
            1 -> {
                // Here target is a directory path; a null file list leaves everything in place.
                val directoryName = target as String
                val fileStore = LocalFileStore()
                fileStore.path = directoryName
                val listFiles = fileStore.listFiles()
                if (listFiles != null) {
                    var index = 0
                    while (true) {
                        if (index >= listFiles.size) {
                            break
                        }
                        val fileName = listFiles[index]
                        // Only names accepted by ProfileFiles.isValidFile are deleted; other files
                        // in the directory are kept.
                        if (ProfileFiles.isValidFile(fileName)) {
                            fileStore.deleteFile(fileName)
                        }
                        index++
                    }
                }
            }
            else -> {
                LocaleManager.loadLocales(target as LocaleManager)
            }
        }
    }
}
