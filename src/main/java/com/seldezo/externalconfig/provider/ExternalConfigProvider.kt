package com.seldezo.externalconfig.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import androidx.annotation.WorkerThread
import androidx.room.Room
import com.seldezo.externalconfig.storage.ExportedConfigurationDb
import app.zentevan.Logger
import app.exported.ExportedValueDao
import app.exported.ExportedValueRegistry
import app.exported.StoredExportedValue

class ExternalConfigProvider : ContentProvider() {

	companion object {
		private var database: ExportedConfigurationDb? = null
		private var repository: ExportedValueRegistry? = null
		private val lock = Object()
		private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
			addURI("com.seldezo.externalconfig.provider", "exported_values", 1)
		}

		fun getRepository(): ExportedValueRegistry? = repository
	}

	private var dao: ExportedValueDao? = null

	override fun onCreate(): Boolean {
		Logger.instance.info("(ZENTEVAN) Creating content provider")
		// The database and repository live in the companion, so all instances share them. The
		// first onCreate builds them and later ones only take a DAO.
		synchronized(lock) {
			database?.let {
				dao = it.configurationDao()
			} ?: context?.let {
				val built = Room
					.databaseBuilder(it, ExportedConfigurationDb::class.java, "exported-configuration-values")
					.fallbackToDestructiveMigration()
					.build()
					.also { db -> repository = ExportedValueRegistry(db) }
					.also { db -> database = db }
				dao = built.configurationDao()
			} ?: run {
				Logger.instance.error("(ZENTEVAN) Attempted to start content provider in a null context", null)
				// Returning false reports a failed create, and dao stays null.
				return false
			}
		}
		return true
	}

	/**
	 * @throws RuntimeException thrown if the given uri is not supported
	 */
	@WorkerThread
	override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {

		@Suppress("NON_EXHAUSTIVE_WHEN")
		when (uriMatcher.match(uri)) {
			1 -> {}
			else -> throw RuntimeException("Unknown URI provided");
		}

		// With no repository the sync is skipped, but the rows are still returned.
		repository?.values?.also {
			val localDao = dao
			if (localDao == null) {
				Logger.instance.error("(ZENTEVAN) DAO unavailable", null)
			} else {
				for (i in it) {
					val entry = localDao.findByKey(i.key)
					if (entry == null) {
						Logger.instance.error("(ZENTEVAN) Unable to find db entry for ${i.key}", null)
						continue
					}
					// Before each read, the stored default of every registered value is rewritten
					// to its current fallback. Registry keys with no row are skipped.
					if (entry.defaultValue != i.fallback().toString()) {
						entry.defaultValue = i.fallback().toString()
						localDao.update(entry)
					}
				}
			}
		}

		// This is null when onCreate never obtained a DAO.
		return dao?.queryAll()
	}

	/**
	 * Updates a record in the database.
	 *
	 * @param uri the full uri to query (accepted and not processed)
	 * @param values a ContentValues object of the entity being updated
	 * @param selection unused
	 * @param selectionArgs unused
	 * @return the updated Id, or -1 if the update couldn't run
	 */
	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
		return if (values != null) {
			try {
				val entity = StoredExportedValue.FACTORY.fromContentValues(values)
				dao?.update(entity)
				// The id is returned even when dao is null, so a non-negative result does not
				// prove a row was written.
				entity.id
			} catch (t: Throwable) {
				Logger.instance.error("(ZENTEVAN) Failed to perform value update", t)
				-1
			}
		} else -1
	}

	/** @throws IllegalAccessError deletion is not permitted */
	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int
		= throw IllegalAccessError("Deletion from external config is not allowed. Only read and update are permitted")

	/** Returns null - this is not available on the provider */
	override fun getType(uri: Uri): String?
		= null

	/** @throws IllegalAccessError insertion is not permitted */
	override fun insert(uri: Uri, values: ContentValues?): Uri?
		= throw IllegalAccessError("Insert into external config is not allowed. Only read and update are permitted")
}
