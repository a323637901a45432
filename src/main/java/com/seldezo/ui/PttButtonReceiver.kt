/*
 * Translates hardware push-to-talk and emergency button broadcasts from many device families into
 * button events on a KeyDispatcher. onReceive passes each intent to handlePttIntent and aborts an
 * ordered broadcast once it reports the intent as consumed. handlePttIntent first checks the
 * client, action, lock-out state and dispatcher, and settles the hidden flag. It then tries a
 * fixed chain of matchers: the toggle action, any registered ButtonHandler, groups of vendor
 * actions, the static action tables, and state-change parsers. Key codes come from the intent's
 * KeyEvent or from getKeyCodeForAction, and pressPtt, releasePtt and dispatchSosKey resolve them
 * to buttons in AppState.getPttButtons().
 */
package com.seldezo.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent
import app.button.KeyDispatcher
import app.button.PressInfo
import app.buttons.ButtonHandler
import app.buttons.ButtonKind
import app.buttons.ButtonState
import app.buttons.HandlerHolder
import app.buttons.TalkMode
import app.buttons2.AlpsKeyMapper
import app.buttons2.DeviceCheck
import app.buttons2.DeviceKeyUtils
import app.buttons2.HardwareButton
import app.buttons2.HoneywellIntents
import app.buttons2.InricoKeyCodes
import app.buttons2.SamsungHardKeys
import app.chat.AppServices
import app.core2.AppState
import app.core2.DeviceInfo2
import app.ui.AppGlobals
import app.ui.SignInState
import app.util2.StringUtils
import com.seldezo.platform.plugins.PlugInManager
import com.seldezo.platform.plugins.PlugInServices
import java.util.Locale

class PttButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored and nothing is aborted.
        if (intent == null) {
            return
        }
        val handled = handlePttIntent(intent)
        // abortBroadcast only has meaning for ordered broadcasts. Once a press is consumed, it
        // keeps lower-priority receivers from also acting on it.
        if (handled && isOrderedBroadcast) {
            abortBroadcast()
        }
    }

    companion object {
        /**
         * Actions treated as presses. containsAction matches them exactly and case-sensitively,
         * and they are only reached after the handler and the vendor-specific branches have
         * declined the intent.
         */
        private val pttDownActions =
            arrayOf(
                "com.seldezo.ptt.down",
                "com.seldezo.intent.buttonExtra1.down",
                "com.seldezo.intent.buttonExtra2.down",
                "com.seldezo.intent.buttonExtra3.down",
                "com.seldezo.intent.buttonExtra4.down",
                "com.runbo.ptt.key.down",
                "com.dfl.a9.camdown",
                "com.android.extKey.voice.down",
                "com.android.extKey.two.down",
                "com.android.extKey.three.down",
                "android.intent.action.PTT.down",
                "com.elektrobit.pttbutton.PTTBUTTON_DOWN",
                "android.intent.action.FUNCTION_KEY_DOWN_PRESSED",
                "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED",
                "com.android.ptt.down"
            )
        /**
         * Release counterparts of pttDownActions. Each down and up pair maps to the same code in
         * getKeyCodeForAction, so press and release resolve to one button.
         */
        private val pttUpActions =
            arrayOf(
                "com.seldezo.ptt.up",
                "com.seldezo.intent.buttonExtra1.up",
                "com.seldezo.intent.buttonExtra2.up",
                "com.seldezo.intent.buttonExtra3.up",
                "com.seldezo.intent.buttonExtra4.up",
                "com.runbo.ptt.key.up",
                "com.dfl.a9.camup",
                "com.android.extKey.voice.up",
                "com.android.extKey.two.up",
                "com.android.extKey.three.up",
                "android.intent.action.PTT.up",
                "com.elektrobit.pttbutton.PTTBUTTON_UP",
                "android.intent.action.FUNCTION_KEY_RELEASED",
                "android.intent.action.FUNCTION_KEY1_RELEASED",
                "com.android.ptt.up"
            )
        /**
         * Both down and up forms go to the emergency branch, and the direction is worked out per
         * action there.
         */
        private val sosActions =
            arrayOf(
                "com.kyocera.android.intent.action.PHONE_SPEAKER_KEY",
                "com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT",
                "com.kyocera.intent.action.SOS_BUTTON",
                "com.seldezo.intent.buttonSOS.down",
                "com.seldezo.intent.buttonSOS.up",
                "android.intent.action.SOS.down",
                "android.intent.action.SOS.up",
                "com.android.extKey.one.down",
                "com.android.extKey.one.up",
                "com.bittium.emergencybutton.EMERGENCY_DOWN",
                "com.bittium.emergencybutton.EMERGENCY_UP"
            )
        /**
         * For these actions the button and direction are read from the extras by the parsers, not
         * from the action name.
         */
        private val pttStateActions =
            arrayOf(
                "com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE",
                "com.samsung.android.knox.intent.action.HARD_KEY_REPORT",
                "com.ruggear.intent.action.PTT.CHANNEL.next",
                "com.ruggear.intent.action.PTT.CHANNEL.prev"
            )
        /**
         * elapsedRealtime milliseconds of the last foreground request made by pressPtt. It starts
         * at 0 so the first request passes, and it is shared by every receiver instance because it
         * lives in the companion.
         */
        private var lastForegroundTime = 0L

        /**
         * Linear scan with exact, case-sensitive equality.
         */
        private fun containsAction(action: String, actions: Array<String>): Boolean {
            for (value in actions) {
                if (value == action) {
                    return true
                }
            }
            return false
        }

        /**
         * The KeyEvent extra's keyCode wins. Missing extras, a non-KeyEvent value, or a keyCode of
         * -1 fall back to the action-name mapping. For example,
         * "com.seldezo.intent.buttonExtra2.down" with no extras yields 5004, provided the earlier
         * mappers return -1.
         */
        private fun getKeyCodeFromExtras(action: String, intent: Intent): Int {
            val extras = intent.extras
            if (extras == null) {
                return getKeyCodeForAction(action)
            }
            val event = extras.get("android.intent.extra.KEY_EVENT")
            if (event !is KeyEvent) {
                return getKeyCodeForAction(action)
            }
            val keyCode = event.keyCode
            return if (keyCode == -1) getKeyCodeForAction(action) else keyCode
        }

        @JvmStatic
        fun handlePttIntent(intent: Intent): Boolean {
            val session = AppState.getClient()
            // Without a client the intent is deferred through OnReadyAction. It still returns
            // true, so an ordered broadcast is aborted even though it has not yet been processed.
            if (session == null) {
                AppGlobals.logSink.info("(PTT) Delaying processing of a broadcast")
                OnReadyAction { ActionInvoker(intent, 0).invoke() }
                return true
            }

            val action = intent.action
            AppGlobals.logSink.info("(PTT) Received ptt button broadcast with action: $action")
            val extras = intent.extras
            if (extras != null && extras.size() > 0) {
                AppGlobals.logSink.info("(PTT) Extras: $extras")
            }
            // Returns false after the extras have been logged, so the broadcast goes on to other
            // receivers.
            if (action == null) {
                AppGlobals.logSink.warn("(PTT) Missing the action")
                return false
            }

            val settings = AppState.getConfig()
            // blockingFirst blocks the receiving thread until recipientsFlow emits its first
            // value.
            if ((PlugInServices.instance.runtime.recipientsFlow.blockingFirst() as Set<*>)
                    .contains(SignInState.lockedOut)
            ) {
                AppGlobals.logSink.warn("(PTT) App is locked out")
                return false
            }

            val dispatcher = AppServices.getSessionStore()
            if (dispatcher == null) {
                AppGlobals.logSink.warn(
                    "(PTT) No ${KeyDispatcher::class.java.name} instance provided to handle PTT key"
                )
                return false
            }

            // The server-side foreground setting, when present, overrides the broadcast's hidden flag
            val serverState = settings.foregroundOnPttEntry()
            // isLocked decides which source is used. When it is true, the server value alone sets
            // stayHidden and the com.seldezo.stayHidden extra is ignored.
            val hasServerFlag = serverState.isLocked()
            val stayHidden: Boolean
            if (hasServerFlag) {
                stayHidden = !serverState.value
                AppGlobals.logSink.info("(PTT) Ptt button server app foreground flag: ${!stayHidden}")
            } else {
                stayHidden = intent.hasExtra("com.seldezo.stayHidden")
                AppGlobals.logSink.info("(PTT) Ptt button broadcast hidden flag: $stayHidden")
            }

            // Compared case-insensitively, unlike the exact matches against the static tables.
            // Presses while groupManager.currentOutgoing() is null and releases otherwise.
            if ("com.seldezo.ptt.toggle".equals(action, ignoreCase = true)) {
                if (session.groupManager.currentOutgoing() == null) {
                    pressPtt(
                        getKeyCodeFromExtras(action, intent),
                        null,
                        dispatcher,
                        stayHidden
                    )
                } else {
                    releasePtt(getKeyCodeFromExtras(action, intent), null, dispatcher)
                }
                return true
            }

            // The registered handler gets the first chance after the toggle action. A keyCode of
            // -1, whether it is declined by dispatchAction or resolved as -1, falls through to the
            // fixed matchers below.
            val handler = HandlerHolder.handler
            if (handler != null) {
                val keyCode =
                    if (handler.dispatchAction(action, intent)) {
                        handler.resolveAction(action, intent)
                    } else {
                        -1
                    }
                if (keyCode != -1) {
                    // Keys the handler maps to a button kind are passed on as they are, with no
                    // press, release or emergency split.
                    val kind = handler.getButtonFor(keyCode)
                    if (kind != null) {
                        AppGlobals.logSink.info("(BUTTONS) Got special button event: $keyCode")
                        dispatcher.consumeKey(PressInfo(keyCode, kind), handler)
                    } else {
                        // A key goes to the emergency path only when the dispatcher has no pending
                        // listeners and the handler reports the key as handled. Otherwise it is an
                        // ordinary press or release.
                        val sosMode =
                            !dispatcher.hasPendingListeners() &&
                                handler.isKeyHandled(keyCode)
                        // consumeAction runs whatever the mode is, and its result gives the
                        // direction in all three branches.
                        val down = handler.consumeAction(action, intent)
                        if (sosMode) {
                            dispatchSosKey(dispatcher, keyCode, down, handler)
                        } else if (down) {
                            pressPtt(keyCode, handler, dispatcher, stayHidden)
                        } else {
                            releasePtt(keyCode, handler, dispatcher)
                        }
                    }
                    return true
                }
            }

            // The KeyEvent action gives the direction. Intents without a KeyEvent, or with another
            // event action, do nothing but still return true.
            if ("com.kyocera.intent.action.PTT_BUTTON".equals(action, ignoreCase = true) ||
                "com.kodiak.intent.action.PTT_BUTTON".equals(action, ignoreCase = true) ||
                "com.kyocera.android.intent.action.PTT_BUTTON".equals(action, ignoreCase = true)
            ) {
                val boundedExtras = intent.extras
                if (boundedExtras != null) {
                    val event = boundedExtras.get("android.intent.extra.KEY_EVENT")
                    if (event is KeyEvent) {
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            val effectiveHidden =
                                if (hasServerFlag) stayHidden else DeviceInfo2.hasTouchscreen()
                            pressPtt(
                                getKeyCodeFromExtras(action, intent),
                                null,
                                dispatcher,
                                effectiveHidden
                            )
                        } else if (event.action == KeyEvent.ACTION_UP) {
                            releasePtt(getKeyCodeFromExtras(action, intent), null, dispatcher)
                        }
                    }
                }
                return true
            }

            // The int extra "keycode" only selects the direction: 1 or 2 presses, 3 releases, and
            // any other value, including a missing one (-1), is ignored. The key code passed on
            // still comes from getKeyCodeFromExtras.
            if ("android.intent.action.button1Key" == action ||
                "android.intent.action.button2Key" == action
            ) {
                val boundedExtras = intent.extras
                if (boundedExtras != null) {
                    when (boundedExtras.getInt("keycode", -1)) {
                        1, 2 -> pressPtt(getKeyCodeFromExtras(action, intent), null, dispatcher, stayHidden)
                        3 -> releasePtt(getKeyCodeFromExtras(action, intent), null, dispatcher)
                    }
                }
                return true
            }

            if ("com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY".equals(action, ignoreCase = true) ||
                "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY".equals(action, ignoreCase = true)
            ) {
                val boundedExtras = intent.extras
                if (boundedExtras != null) {
                    val event = boundedExtras.get("android.intent.extra.KEY_EVENT")
                    if (event is KeyEvent) {
                        val down = event.action == KeyEvent.ACTION_DOWN
                        // The SOS action passes the KeyEvent's own keyCode straight to
                        // dispatchSosKey, with no fallback mapping.
                        if ("com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY".equals(action, ignoreCase = true)) {
                            dispatchSosKey(dispatcher, event.keyCode, down, null)
                        } else if (down) {
                            pressPtt(
                                getKeyCodeFromExtras(action, intent),
                                null,
                                dispatcher,
                                !hasServerFlag || stayHidden
                            )
                        } else {
                            releasePtt(getKeyCodeFromExtras(action, intent), null, dispatcher)
                        }
                    }
                }
                return true
            }

            if (containsAction(action, pttDownActions)) {
                pressPtt(getKeyCodeFromExtras(action, intent), null, dispatcher, stayHidden)
                return true
            }
            if (containsAction(action, pttUpActions)) {
                releasePtt(getKeyCodeFromExtras(action, intent), null, dispatcher)
                return true
            }
            if (containsAction(action, sosActions)) {
                // Defaults to a release, so any path that does not set it dispatches an up event.
                var down = false
                val keyCode: Int
                if ("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY".equals(action, ignoreCase = true) ||
                    "com.kyocera.intent.action.SOS_BUTTON".equals(action, ignoreCase = true)
                ) {
                    val boundedExtras = intent.extras
                    if (boundedExtras != null) {
                        val event = boundedExtras.get("android.intent.extra.KEY_EVENT")
                        if (event is KeyEvent && event.action == KeyEvent.ACTION_DOWN) {
                            down = true
                        }
                    }
                    // Both actions use the camera key code. They count as a press only when a
                    // KeyEvent with ACTION_DOWN is present, and missing extras give a release.
                    keyCode = DeviceKeyUtils.getCameraKeyCode()
                } else if ("com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT".equals(action, ignoreCase = true)) {
                    // This action is always treated as a press, so no release is ever sent for it
                    // here.
                    keyCode = DeviceKeyUtils.getCameraKeyCode()
                    down = true
                } else if ("com.seldezo.intent.buttonSOS.down".equals(action, ignoreCase = true) ||
                    "com.bittium.emergencybutton.EMERGENCY_DOWN".equals(action, ignoreCase = true)
                ) {
                    keyCode = 5002
                    down = true
                } else if (!"com.seldezo.intent.buttonSOS.up".equals(action, ignoreCase = true) &&
                    !"com.bittium.emergencybutton.EMERGENCY_UP".equals(action, ignoreCase = true)
                ) {
                    // These two actions only map when DeviceCheck.isS700A() is true. On any other
                    // device the key code becomes -1 and nothing is dispatched.
                    if ("android.intent.action.SOS.down".equals(action, ignoreCase = true) &&
                        DeviceCheck.isS700A()
                    ) {
                        keyCode = 5001
                        down = true
                    } else if ("android.intent.action.SOS.up".equals(action, ignoreCase = true) &&
                        DeviceCheck.isS700A()
                    ) {
                        keyCode = 5001
                    } else if ("com.android.extKey.one.down".equals(action, ignoreCase = true)) {
                        keyCode = InricoKeyCodes.getInricoKeyCode(action)
                        down = true
                    } else if ("com.android.extKey.one.up".equals(action, ignoreCase = true)) {
                        keyCode = InricoKeyCodes.getInricoKeyCode(action)
                    } else {
                        keyCode = -1
                    }
                } else {
                    keyCode = 5002
                }

                // Unmapped SOS actions are dropped, but the broadcast still counts as consumed.
                if (keyCode != -1) {
                    dispatchSosKey(dispatcher, keyCode, down, null)
                }
                return true
            }
            if (containsAction(action, pttStateActions)) {
                // parseAudioPttIntent is tried first and parseHardKeyIntent only if it returns
                // null. If both return null, the method falls through and returns false.
                val keyPress =
                    HoneywellIntents.parseAudioPttIntent(intent, AppState.getPttButtons())
                        ?: SamsungHardKeys.parseHardKeyIntent(intent, AppState.getPttButtons())
                if (keyPress != null) {
                    // The dispatcher's result is returned, so an ordered broadcast is only aborted
                    // when the key was consumed.
                    return dispatcher.consumeKey(keyPress, null)
                }
            }
            return false
        }

        /**
         * Tries each mapping in turn and returns the first value that is not -1. The order
         * matters: on a device where isS700A() is true, "com.seldezo.ptt.down" resolves to 5000
         * before the built-in table could give 5007, assuming the two mappers above return -1.
         */
        private fun getKeyCodeForAction(action: String): Int {
            val inricoKey = InricoKeyCodes.getInricoKeyCode(action)
            if (inricoKey != -1) return inricoKey

            val alpsKey = AlpsKeyMapper.mapKeyAction(action)
            if (alpsKey != -1) return alpsKey

            val s700aKey =
                if (!DeviceCheck.isS700A() ||
                    ("com.seldezo.ptt.down" != action && "com.seldezo.ptt.up" != action)
                ) {
                    -1
                } else {
                    5000
                }
            if (s700aKey != -1) return s700aKey

            var crossCallKey = -1
            // Only the four function-key actions on a device whose Build.BRAND compares equal are
            // remapped. The model then chooses between two codes.
            if (StringUtils.compareText(Build.BRAND, "CROSSCALL") == 0 &&
                listOf(
                    "android.intent.action.FUNCTION_KEY_DOWN_PRESSED",
                    "android.intent.action.FUNCTION_KEY1_RELEASED",
                    "android.intent.action.FUNCTION_KEY_RELEASED",
                    "android.intent.action.FUNCTION_KEY1_DOWN_PRESSED"
                ).contains(action)
            ) {
                crossCallKey = if (Build.MODEL.uppercase(Locale.ROOT) == "ACTION-X3") 300 else 416
            }
            if (crossCallKey != -1) return crossCallKey

            val builtInKey = when (action) {
                "com.elektrobit.pttbutton.PTTBUTTON_DOWN",
                "com.elektrobit.pttbutton.PTTBUTTON_UP",
                "com.seldezo.ptt.down",
                "com.seldezo.ptt.up" -> 5007
                "com.seldezo.intent.buttonExtra1.down",
                "com.seldezo.intent.buttonExtra1.up" -> 5003
                "com.seldezo.intent.buttonExtra2.down",
                "com.seldezo.intent.buttonExtra2.up" -> 5004
                "com.seldezo.intent.buttonExtra3.down",
                "com.seldezo.intent.buttonExtra3.up" -> 5005
                "com.seldezo.intent.buttonExtra4.down",
                "com.seldezo.intent.buttonExtra4.up" -> 5006
                else -> -1
            }
            if (builtInKey != -1) return builtInKey

            val modelKey =
                if (StringUtils.compareText(Build.BRAND, "CAT") != 0 ||
                    ("com.android.ptt.down" != action && "com.android.ptt.up" != action)
                ) {
                    -1
                } else {
                    233
                }
            return if (modelKey != -1) modelKey else -1
        }

        /**
         * Looks up the registered button for the key code, or builds a fallback HOLD_TO_TALK
         * button with a fresh id and the code as its label (null when the code is -1). The press
         * is delivered first. The foreground step runs only if the dispatcher consumed it and
         * stayHidden is false.
         */
        private fun pressPtt(
            keyCode: Int,
            handler: ButtonHandler?,
            dispatcher: KeyDispatcher,
            stayHidden: Boolean
        ) {
            val buttons = AppState.getPttButtons()
            // The fallback button is not added to buttons here.
            val button = buttons.findKeyAction(keyCode) ?: HardwareButton(
                AppServices.getProxy().nextId(),
                if (keyCode != -1) keyCode.toString() else null,
                TalkMode.HOLD_TO_TALK,
                true
            )
            if (!dispatcher.consumeKey(
                    PressInfo(
                        button,
                        ButtonState.PRESSED,
                        ButtonKind.Ptt1
                    ),
                    handler
                )
            ) {
                return
            }
            // A hidden press has already been delivered above; only the foreground step is
            // skipped.
            if (stayHidden) {
                return
            }
            val registeredButton = buttons.findButtonById(button.id)
            if (registeredButton != null && !registeredButton.isEnabled) {
                return
            }
            // A key with no registered button and no handler never brings the app forward.
            if (registeredButton == null && handler == null) {
                return
            }
            // Foreground only happens when no dispatcher listeners are pending and the UI is not
            // visible.
            if (!dispatcher.hasPendingListeners()) {
                val manager = AppGlobals.uiManager
                if (!manager.isVisible) {
                    val elapsed = SystemClock.elapsedRealtime()
                    // Ignore repeated foreground requests within half a second
                    if (lastForegroundTime + 500L <= elapsed) {
                        AppGlobals.logSink.info("(PTT) Bringing the app to the foreground")
                        lastForegroundTime = elapsed
                        manager.openUnlockScreen(
                            true,
                            false
                        )
                    }
                }
            }
        }

        private fun releasePtt(keyCode: Int, handler: ButtonHandler?, dispatcher: KeyDispatcher) {
            val buttons = AppState.getPttButtons()
            // Releases for keys with no registered button are dropped. A press that used
            // pressPtt's fallback button therefore gets no matching release here.
            val button = buttons.findKeyAction(keyCode) ?: return
            dispatcher.consumeKey(
                PressInfo(
                    button,
                    ButtonState.RELEASED,
                    ButtonKind.Ptt1
                ),
                handler
            )
        }

        /**
         * Unknown keys get a new button marked as emergency that is not stored. A registered
         * button that is not yet an emergency button is marked and saved through setButton, so
         * later lookups see the flag. Down goes to dispatchPress; anything else goes to
         * dispatchUnhandled.
         */
        private fun dispatchSosKey(
            dispatcher: KeyDispatcher,
            keyCode: Int,
            down: Boolean,
            handler: ButtonHandler?
        ) {
            val buttons = AppState.getPttButtons()
            var button = buttons.findKeyAction(keyCode)
            if (button == null) {
                button = HardwareButton(
                    AppServices.getProxy().nextId(),
                    keyCode.toString(),
                    TalkMode.HOLD_TO_TALK,
                    true
                )
                button.markEmergency()
            } else if (!button.isEmergency) {
                button.markEmergency()
                buttons.setButton(button)
            }
            if (down) {
                dispatcher.dispatchPress(button, null, handler)
            } else {
                dispatcher.dispatchUnhandled(button, null, handler)
            }
        }
    }
}
