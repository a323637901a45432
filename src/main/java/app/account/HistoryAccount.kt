/*
 * Extends the account with per-kind history limits, picture state and a shared connection handle,
 * and reports changes to one optional AccountListener. The limits start from fixed defaults that
 * loadFromJson, reset and copyFrom restore through the setters, so each of those calls fires
 * onAccountChanged once per limit. The connection is guarded by a private lock: setConnection
 * releases the old handle before acquiring the new one, and getConnection acquires before
 * returning, so each caller holds one acquisition. Stream events arrive through an AccountUpdater
 * that getListener builds anew on each call.
 */
package app.account

import accounts.Account2
import accounts.ServiceKind
import accounts.StreamListener
import app.channel.UserCacheModule
import app.contacts.model.Contact
import app.core2.AppStorage
import app.profile2.ReferencedResource
import app.ui.Customizations
import org.json.JSONException
import org.json.JSONObject

class HistoryAccount : app.account.Account2() {
    /**
     * Guards connection; every read or swap of it happens inside synchronized on this object.
     */
    private val lock = Any()
    private var connection: ReferencedResource? = null
    private var hasPicture = false
    /**
     * -2 is the default, restored by reset, copyFrom and loadFromJson when the key is missing.
     */
    private var historyRetention = -2
    private var historyVoiceSize = 256
    /**
     * These six get their defaults in init; the same values, along with those of historyRetention
     * and historyVoiceSize, repeat in loadFromJson, reset and copyFrom, so changing a default
     * means changing all four places.
     */
    private var historyImageSize: Int
    private var historyAlertSize: Int
    private var historyAdminSize: Int
    private var historyLocationSize: Int
    private var historyTextMessageSize: Int
    private var historyEmergencySize: Int
    private var listener: AccountListener? = null
    private var pictureTs: Long = 0

    init {
        historyImageSize = 1000
        historyAlertSize = 10000
        historyAdminSize = 5000
        historyLocationSize = 10000
        historyTextMessageSize = 10000
        historyEmergencySize = 1000
    }

    /**
     * Called from setConnection while the lock is already held; synchronized is reentrant on the
     * JVM, so the nesting does not deadlock.
     */
    private fun closeConnection() {
        synchronized(this.lock) {
            connection?.release()
            connection = null
        }
    }

    /**
     * Like every history-limit setter, this stores the value without range checks and notifies
     * even when the value is unchanged.
     */
    fun setHistoryAdminSize(historyAdminSize: Int) {
        this.historyAdminSize = historyAdminSize
        listener?.onAccountChanged(this)
    }

    fun setHistoryAlertSize(historyAlertSize: Int) {
        this.historyAlertSize = historyAlertSize
        listener?.onAccountChanged(this)
    }

    fun setHistoryEmergencySize(historyEmergencySize: Int) {
        this.historyEmergencySize = historyEmergencySize
        listener?.onAccountChanged(this)
    }

    fun setHistoryImageSize(historyImageSize: Int) {
        this.historyImageSize = historyImageSize
        listener?.onAccountChanged(this)
    }

    fun setHistoryLocationSize(historyLocationSize: Int) {
        this.historyLocationSize = historyLocationSize
        listener?.onAccountChanged(this)
    }

    fun setHistoryRetention(historyRetention: Int) {
        this.historyRetention = historyRetention
        listener?.onAccountChanged(this)
    }

    /**
     * The old handle is released before the new one is acquired; passing null just drops the
     * current one.
     */
    fun setConnection(connection: ReferencedResource?) {
        synchronized(this.lock) {
            closeConnection()
            this.connection = connection
            connection?.acquire()
        }
    }

    /**
     * inContacts true looks up by name alone; false also requires contact type 1.
     */
    override fun getContact(contactName: String, inContacts: Boolean): Contact? {
        return UserCacheModule.provideUserCache().getContactList(this).let {
            if (inContacts) it.getContactByName(contactName) else it.getContactByNameAndType(contactName, 1)
        }
    }

    /**
     * Returns early only when both the stamp and whether data is present match the current state:
     * stamp 7 with data while pictureTs is 7 and hasPicture is true does nothing, but stamp 7 with
     * null data goes on to rewrite storage.
     */
    fun setPicture(audio: Array<ByteArray?>?, imageStamp: Long) {
        if (imageStamp == this.pictureTs && (audio != null) == this.hasPicture) {
            return
        }
        val pictureFileName = pictureFileName
        val instance = AppStorage.getInstance()
        // The old entry is removed before the new bytes are written under the same key.
        instance.remove(pictureFileName)
        instance.putBytesArray(pictureFileName, audio)
        pictureTs = imageStamp
        hasPicture = audio != null
        // The connection is dropped after a picture change, so a later getConnection returns null
        // until setConnection is called again.
        closeConnection()
        listener?.onAccountChanged(this)
        listener?.onPictureChanged(this)
    }

    fun setHistoryTextMessageSize(historyTextMessageSize: Int) {
        this.historyTextMessageSize = historyTextMessageSize
        listener?.onAccountChanged(this)
    }

    fun setHistoryVoiceSize(historyVoiceSize: Int) {
        this.historyVoiceSize = historyVoiceSize
        listener?.onAccountChanged(this)
    }

    /**
     * pictureTs is assigned directly and hasPicture is not read at all; refreshPictureState
     * derives it from storage. A missing pictureTs reads as 0 through optLong.
     */
    override fun loadFromJson(json: JSONObject, customizations: Customizations): Boolean {
        if (!super.loadFromJson(json, customizations)) {
            return false
        }
        pictureTs = json.optLong("pictureTs")
        // Each limit goes through its setter, so a load with a listener set fires onAccountChanged
        // eight times.
        setHistoryRetention(json.optInt("historyRetention", -2))
        setHistoryVoiceSize(json.optInt("historyVoiceSize", 256))
        setHistoryImageSize(json.optInt("historyImageSize", 1000))
        setHistoryAlertSize(json.optInt("historyAlertSize", 10000))
        setHistoryAdminSize(json.optInt("historyAdminSize", 5000))
        setHistoryLocationSize(json.optInt("historyLocationSize", 10000))
        setHistoryTextMessageSize(json.optInt("historyTextMessageSize", 10000))
        setHistoryEmergencySize(json.optInt("historyEmergencySize", 1000))
        return true
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        // Failures from put are swallowed, so keys written before a JSONException stay in the
        // returned object.
        try {
            json.put("pictureTs", this.pictureTs)
            json.put("historyRetention", this.historyRetention)
            json.put("historyVoiceSize", this.historyVoiceSize)
            json.put("historyImageSize", this.historyImageSize)
            json.put("historyAlertSize", this.historyAlertSize)
            json.put("historyLocationSize", this.historyLocationSize)
            json.put("historyTextMessageSize", this.historyTextMessageSize)
            json.put("historyEmergencySize", this.historyEmergencySize)
            // historyAdminSize is written only when customNetwork is false: after
            // AccountUpdater.onPair sets it, a saved and reloaded account gets 5000 back from
            // loadFromJson.
            if (!this.customNetwork) {
                json.put("historyAdminSize", this.historyAdminSize)
            }
        } catch (ignored: JSONException) {
        }
        return json
    }

    /**
     * Base state is reset first; hasPicture and pictureTs are cleared without notification, then
     * each limit setter notifies, and the connection is released last.
     */
    override fun reset() {
        super.reset()
        hasPicture = false
        pictureTs = 0
        setHistoryRetention(-2)
        setHistoryVoiceSize(256)
        setHistoryImageSize(1000)
        setHistoryAlertSize(10000)
        setHistoryAdminSize(5000)
        setHistoryLocationSize(10000)
        setHistoryTextMessageSize(10000)
        setHistoryEmergencySize(1000)
        closeConnection()
    }

    /**
     * This and the other base-setter overrides below notify only when the base class reports a
     * change.
     */
    override fun setCustomStatus(customStatus: String): Boolean {
        val changed = super.setCustomStatus(customStatus)
        if (changed) {
            listener?.onAccountChanged(this)
        }
        return changed
    }

    override fun setMdmAccount(mdmAccount: Boolean): Boolean {
        val changed = super.setMdmAccount(mdmAccount)
        if (changed) {
            listener?.onAccountChanged(this)
        }
        return changed
    }

    override fun setPassword(password: String?): Boolean {
        val changed = super.setPassword(password)
        if (changed) {
            listener?.onAccountChanged(this)
        }
        return changed
    }

    override fun setStatusAndSolo(status: Int, solo: Boolean): Boolean {
        val changed = super.setStatusAndSolo(status, solo)
        if (changed) {
            listener?.onAccountChanged(this)
        }
        return changed
    }

    override fun setTokenAndType(token: String?, tokenType: ServiceKind?): Boolean {
        val changed = super.setTokenAndType(token, tokenType)
        if (changed) {
            listener?.onAccountChanged(this)
        }
        return changed
    }

    override fun setUseAuthTokens(useAuthTokens: Boolean): Boolean {
        val changed = super.setUseAuthTokens(useAuthTokens)
        if (changed) {
            listener?.onAccountChanged(this)
        }
        return changed
    }

    /**
     * A source that is not a HistoryAccount, including null, resets the limits to defaults
     * instead; pictureTs, hasPicture, listener and connection are never copied.
     */
    override fun copyFrom(account: Account2?) {
        super.copyFrom(account)
        if (account is HistoryAccount) {
            val historyAccount = account
            setHistoryRetention(historyAccount.historyRetention)
            setHistoryVoiceSize(historyAccount.historyVoiceSize)
            setHistoryImageSize(historyAccount.historyImageSize)
            setHistoryAlertSize(historyAccount.historyAlertSize)
            setHistoryAdminSize(historyAccount.historyAdminSize)
            setHistoryLocationSize(historyAccount.historyLocationSize)
            setHistoryTextMessageSize(historyAccount.historyTextMessageSize)
            setHistoryEmergencySize(historyAccount.historyEmergencySize)
            return
        }
        setHistoryRetention(-2)
        setHistoryVoiceSize(256)
        setHistoryImageSize(1000)
        setHistoryAlertSize(10000)
        setHistoryAdminSize(5000)
        setHistoryLocationSize(10000)
        setHistoryTextMessageSize(10000)
        setHistoryEmergencySize(1000)
    }

    fun disconnect() {
        synchronized(this.lock) {
            connection?.release()
            connection = null
        }
    }

    /**
     * Against a plain Account2 only the base comparison counts; picture state and connection never
     * take part.
     */
    override fun isSameAs(account: Account2?): Boolean {
        if (!super.isSameAs(account)) {
            return false
        }
        if (account !is HistoryAccount) {
            return true
        }
        val historyAccount = account
        return this.historyRetention == historyAccount.historyRetention && this.historyVoiceSize == historyAccount.historyVoiceSize && this.historyImageSize == historyAccount.historyImageSize && this.historyAlertSize == historyAccount.historyAlertSize && this.historyAdminSize == historyAccount.historyAdminSize && this.historyLocationSize == historyAccount.historyLocationSize && this.historyTextMessageSize == historyAccount.historyTextMessageSize && this.historyEmergencySize == historyAccount.historyEmergencySize
    }

    /**
     * The acquire happens under the lock so setConnection cannot release the handle between the
     * read and the acquire; the caller holds that acquisition.
     */
    fun getConnection(): ReferencedResource? {
        var referencedResource: ReferencedResource?
        synchronized(this.lock) {
            val referencedResource2 = connection
            referencedResource2?.acquire()
            referencedResource = referencedResource2
        }
        return referencedResource
    }

    /**
     * Derived from username and networkUrl through the same helper CleanupTask uses to delete the
     * picture.
     */
    val pictureFileName: String
        get() = app.account.Account2.getPicturePath(username, networkUrl)

    fun isPictureSet(): Boolean {
        return hasPicture
    }

    /**
     * Stamps of 2 or less never ask for an update; above that an update is needed when no picture
     * is held or the stamp differs, so stamp 10 with pictureTs 10 and a picture held gives false.
     */
    fun needsPictureUpdate(imageStamp: Long): Boolean {
        return imageStamp > 2 && (!hasPicture || pictureTs != imageStamp)
    }

    fun setListener(listener: AccountListener?) {
        this.listener = listener
    }

    /**
     * Each call builds a new AccountUpdater bound to this account.
     */
    override fun getListener(): StreamListener {
        return AccountUpdater(this)
    }

    /**
     * The copy comes from copyFrom, so it has no listener, connection or picture state, and its
     * setters notify nobody.
     */
    public override fun clone(): Account2 {
        val historyAccount = HistoryAccount()
        historyAccount.copyFrom(this)
        return historyAccount
    }

    public override fun updateState(contactName: String, isChannel: Boolean, registered: Long, enabled: Int) {
        accountEnabledState.updateState(contactName, isChannel, registered, enabled)
    }

    /**
     * Sets hasPicture from whether storage holds the picture key, without notifying the listener.
     */
    public fun refreshPictureState() {
        hasPicture = AppStorage.getInstance().hasKey(this.pictureFileName)
    }

    public fun getHistoryAdminSize(): Int {
        return historyAdminSize
    }

    public fun getHistoryAlertSize(): Int {
        return historyAlertSize
    }

    public fun getHistoryEmergencySize(): Int {
        return historyEmergencySize
    }

    public fun getHistoryImageSize(): Int {
        return historyImageSize
    }

    public fun getHistoryLocationSize(): Int {
        return historyLocationSize
    }

    public fun getHistoryRetention(): Int {
        return historyRetention
    }

    public fun getPictureTs(): Long {
        return pictureTs
    }

    public fun getHistoryTextMessageSize(): Int {
        return historyTextMessageSize
    }

    public fun getHistoryVoiceSize(): Int {
        return historyVoiceSize
    }
}
