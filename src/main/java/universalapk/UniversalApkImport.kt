/*
 * Imports accounts, button bindings and settings from a JSON document read from a content Uri. It
 * then writes a record of what was imported to a file and passes a FileProvider Uri for that file
 * to the callback. importData keeps each account whose settings parse and whose customization
 * applies. Only when at least one account was kept does it save buttons and import config. The
 * account flagged active is then activated. A RuntimeException while reading the input or while
 * creating the record's Uri calls back with null.
 */
package universalapk

import android.net.Uri
import androidx.core.content.FileProvider
import accounts.Account2
import app.buttons.ButtonBinding
import app.core.ContentUriReader
import app.ui.AccountRepository
import com.seldezo.plugins.PlugInEnvironment
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONArray
import org.json.JSONObject

object UniversalApkImport {
	fun importData(
		env: PlugInEnvironment,
		uri: Uri,
		callback: (removeUri: Uri?) -> Unit,
		accountRepository: AccountRepository
	) {
		// A RuntimeException caught here reports null and stops before anything is imported.
		val root = try {
			JSONObject(ContentUriReader.readUriText(env.getContext(), uri))
		} catch (e: RuntimeException) {
			env.logger.error("(UNIAPK) Import failed: failed to parse", e)
			callback(null)
			return
		}

		val accounts = root.optJSONArray("accounts")
		val buttons = root.optJSONArray("buttons")
		val config = root.optJSONObject("config")

		env.logger.info("(UNIAPK) Import processed accounts: " + (accounts?.length() ?: 0) + " total, buttons: " + (buttons?.length() ?: 0) + ", config entries: " + (config?.length() ?: 0))

		val importedAccounts = mutableListOf<Account2>()
		var itemAccount: Account2? = null
		var itemAccountOffline = false
		accounts?.let {
			for (i in 0 until accounts.length()) {
				val item = accounts.optJSONObject(i)
				// An entry is skipped, without stopping the loop, if it has no settings object, if
				// its account or settings fail to parse, or if its customization is rejected.
				val settsJson = item.optJSONObject("settings") ?: continue
				val account = accountRepository.parseAccount(item) ?: continue
				val settings = accountRepository.parseSettings(settsJson) ?: continue
				if (!accountRepository.applyCustomization(
						account,
						settings,
						item.optJSONObject("contacts"),
						item.optJSONObject("adhocs")
					)
				) continue
				importedAccounts.add(account)
				// When several kept entries are active, the last one wins, along with its own
				// offline flag.
				if (item.optBoolean("active")) {
					itemAccount = account
					itemAccountOffline = item.optBoolean("offline")
				}
			}
		}

		env.logger.info("(UNIAPK) Imported accounts: " + importedAccounts.size + " total")

		val importedButtons = mutableListOf<ButtonBinding>()
		// Buttons and config are imported only when an account was. For example, a file whose
		// accounts all fail leaves buttons and settings untouched.
		if (importedAccounts.isNotEmpty()) {
			buttons?.let { it ->
				for (i in 0 until buttons.length()) {
					val button = env.buttons.parseButton(buttons.optJSONObject(i))
					if (button != null &&
						env.buttons.saveButton(button)) {
						importedButtons.add(button)
					}
				}

				env.logger.info("(UNIAPK) Imported ptt buttons: " + importedButtons.size + " total")
			}
		}

		if (importedAccounts.isNotEmpty()) {
			config?.let {
				env.settings.importJson(config)
				env.logger.info("(UNIAPK) Imported config entries: " + config.length() + " total")
			}
		}

		itemAccount?.let { env.accountSwitcher.activate(it, itemAccountOffline) }

		// The record lists each imported account's host and each saved button's JSON, and reaches
		// the caller as removeUri.
		val removeObj = JSONObject()
		removeObj.put("accounts", JSONArray(importedAccounts.map { it.getHost() }))
		removeObj.put("buttons", JSONArray(importedButtons.map { it.toJson() }))

		val removeUri = try {
			createRemovalUri(removeObj)
		} catch (e: RuntimeException) {
			env.logger.error("(UNIAPK) Failed to initiate deleting of imported data: can't create a uri", e)
			callback(null)
			return
		}
		env.logger.info("(UNIAPK) Created a uri for the imported data")
		callback(removeUri)
	}

	/**
	 * Overwrites filesDir/accounts/remove with the data's string form in UTF-8. It then asks
	 * FileProvider for a content Uri under the authority packageName plus ".universalapkplugin".
	 * Each failure becomes a RuntimeException, which importData turns into callback(null).
	 */
	private fun createRemovalUri(data: Any): Uri {
		val context = UniversalApkInstance.environment.context

		val folder = File(context.filesDir, "accounts")
		if (!folder.exists() && !folder.mkdirs()) {
			throw RuntimeException("failed to create folder")
		}

		val file = File(folder, "remove")
		val bytes = data.toString().toByteArray(Charsets.UTF_8)

		var locked = false
		var raf: RandomAccessFile? = null
		try {
			raf = RandomAccessFile(file, "rw")
            // Truncating first leaves no old bytes behind when the new record is shorter than the
            // previous file.
            raf.setLength(0)
			raf.write(bytes)
            // Only marks that the write finished; no file lock is taken.
            locked = true
		} catch (err: Throwable) {
			raf?.close()
		}

		if (!locked) {
			throw RuntimeException("failed to save a file")
		}
		raf?.close()

		val uriForFile = try {
			FileProvider.getUriForFile(
				context,
				"${context.packageName}.universalapkplugin",
				file)
		} catch (err: Throwable) {
			val s = "can't get a uri for ${file.absoluteFile} (${err.javaClass.name}; ${err.message}"
			throw RuntimeException(s, err)
		}
		return uriForFile ?: throw RuntimeException("can't get a uri for ${file.absoluteFile} (null uri was created)")
	}
}
