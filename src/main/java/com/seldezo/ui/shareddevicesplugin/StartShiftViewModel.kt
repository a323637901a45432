/*
 * Backs a plugin screen for starting a shift, exposing its text, error, progress and avatar state
 * as LiveData. The init block fills in the title, hint, tip and account name from the environment
 * and installs a help menu item. startShift builds two JPEG renditions of the avatar and sends
 * them with the trimmed name to DefaultShiftRepository. Results from that call or from
 * observeState all go through onApplyResult, which updates the error text, the connecting flag and
 * the enabled flags. A static counter tracks how many instances are alive.
 */
package com.seldezo.ui.shareddevicesplugin

import account.AccountData
import account.DefaultShiftRepository
import account.ShiftRepository
import android.graphics.Bitmap
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import app.core2.ImageUtils
import app.dialogs.IconState
import app.icons.IconTint
import com.ibnux.banten.R
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInViewModel

class StartShiftViewModel(environment: PlugInEnvironment, data: Bundle?) : PlugInViewModel(environment, data) {

    /**
     * Each mutable backing field is private and exposed only as a read-only LiveData, so only this
     * class can change state.
     */
    private val userErrorBacking = MutableLiveData<CharSequence>()
    internal val userError: LiveData<CharSequence>
        get() = userErrorBacking

    /**
     * The result is true for a non-empty error and false for an empty one; the init block and
     * every successful result set the error to "", so the usual value is false.
     */
    internal val hasError: LiveData<Boolean?> = userError.map { error ->
        error?.isNotEmpty()
    }

    private val userNameBacking = MutableLiveData<String>()
    internal val userName: LiveData<String>
        get() = userNameBacking

    /**
     * This mapping never emits null, because a null name becomes an empty string.
     */
    internal val displayName: LiveData<String> = userName.map {
        it.orEmpty()
    }

    private val connectingBacking = MutableLiveData<Boolean>()
    internal val connecting: LiveData<Boolean>
        get() = connectingBacking

    internal val buttonLabel: LiveData<String?> = connecting.map(ConnectButtonLabel(environment)::apply)

    private val avatarBacking = MutableLiveData<Bitmap>()
    internal val avatarBitmap: LiveData<Bitmap>
        get() = avatarBacking

    /**
     * Always true, so the plugin reports itself as enabled by default.
     */
    private val supportsAccount: Boolean = true

    override fun isEnabledByDefault(): Boolean {
        return supportsAccount
    }

    private val nameTipBacking = MutableLiveData<String>()
    internal val nameTip: LiveData<String>
        get() = nameTipBacking

    private val nameHintBacking = MutableLiveData<String>()
    internal val nameHint: LiveData<String>
        get() = nameHintBacking

    private val accountNameBacking = MutableLiveData<String?>()

    private val shiftStateBacking = MutableLiveData<Boolean>()
    internal val shiftState: LiveData<Boolean>
        get() = shiftStateBacking

    fun isFeatureEnabled(): Boolean {
        return environment.serversBox.shiftsFeatureEnabled.value
    }

    /**
     * The parameters match a text watcher's onTextChanged, and only the new text is stored.
     */
    fun onNameTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        userNameBacking.value = s.toString()
    }

    fun setAvatarBitmap(bitmap: Bitmap?, updateLayout: Boolean) {
        // postValue may be called from any thread, and the new bitmap reaches observers later on
        // the main thread.
        avatarBacking.postValue(bitmap)
    }

    /**
     * The connecting flag is set before the work starts so the button label can show progress at
     * once.
     */
    fun startShift() {
        connectingBacking.value = true
        val name = userNameBacking.value.toString().trim()
        val sourceBitmap: Bitmap? = this.avatarBitmap.value
        val bitmapSmall = ImageUtils.scaleBitmap(sourceBitmap, 160, true)
        val bitmapSmallBytes = bitmapSmall?.let { src ->
            val bytes = ImageUtils.compressToJpeg(src, 20480)

            // A scaled copy is recycled as soon as its bytes exist, but a bitmap that is the
            // caller's own avatar is left untouched.
            if (src != sourceBitmap) {
                src.recycle()
            }

            bytes
        }

        val bitmapLarge = ImageUtils.scaleBitmap(sourceBitmap, 640, true)
        val bitmapLargeBytes = bitmapLarge?.let { src ->
            val bytes = ImageUtils.compressToJpeg(src, 153600)

            if (src != sourceBitmap) {
                src.recycle()
            }

            bytes
        }

        val data = AccountData(name, bitmapSmallBytes, bitmapLargeBytes)
        // The repository reports back through onApplyResult, the same handler that observeState
        // uses.
        DefaultShiftRepository.applyShift(data, this::onApplyResult)
    }

    fun observeState() {
        DefaultShiftRepository.queryState(this::onApplyResult)
    }

    /**
     * IdleResult enables the option and action controls. StartedResult and ReconnectNeededResult
     * clear the error and stop the connecting state, StoppedResult clears the error and sets
     * connecting to true, and an ErrorResult shows its formatted message.
     */
    private fun onApplyResult(result: ShiftRepository.ShiftResult) {
        if (result == ShiftRepository.ShiftResult.IdleResult) {
            mutableOptionEnabled.value = true
            mutableActionEnabled.value = true
        } else if (result == ShiftRepository.ShiftResult.StartedResult) {
            // Clear state
            userErrorBacking.value = ""
            connectingBacking.value = false
        } else if (result == ShiftRepository.ShiftResult.StoppedResult) {
            connectingBacking.value = true
            userErrorBacking.value = ""
        } else if (result is ShiftRepository.ShiftResult.ErrorResult) {
            // If no message can be formatted for the code, the previous error text stays in place.
            val errorMessage = environment.strings.formatError(result.code, null)?.toString()
            if (null != errorMessage) {
                userErrorBacking.value = errorMessage
            }
            connectingBacking.value = false
        } else if (result is ShiftRepository.ShiftResult.ReconnectNeededResult) {
            environment.logger.info("(StartShiftViewModel) startshift: reconnect = ${result.delaySeconds}")
            // Clear state
            userErrorBacking.value = ""
            connectingBacking.value = false
        }
    }

    val accountNameField: LiveData<String?>
        get() = accountNameBacking

    companion object {
        var instanceCount = 0
    }

    init {
        instanceCount++
        mutableTitle.value = environment.strings.getString("start_shift_title")
        nameTipBacking.value = environment.strings.getString("start_shift_name_tip")
        userErrorBacking.value = ""
        nameHintBacking.value = environment.strings.getString("start_shift_name_hint")
        userNameBacking.value = ""
        accountNameBacking.value = environment.account?.getDisplayName()
        avatarBacking.value = null
        mutableActionEnabled.value = false
        connectingBacking.value = false
        shiftStateBacking.value = environment.serversBox.isShiftActive.value
        mutableItems.value = listOf(
            IconState(
                R.id.menu_support,
                "ic_help",
                IconTint.APPBAR
            ) {
                    // Setting the intent and then clearing it right away delivers it once to
                    // active observers, so an observer that attaches later will not launch it
                    // again.
                    mutableLaunchIntent.value = environment.support.createIntent()
                    mutableLaunchIntent.value = null
                    true
            }
        )
    }

    /**
     * Drops the avatar reference and decrements the counter that the init block incremented.
     */
    override fun onCleared() {
        super.onCleared()
        avatarBacking.value = null
        instanceCount--
    }
}
