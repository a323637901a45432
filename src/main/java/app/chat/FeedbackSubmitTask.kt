/*
 * Builds a plain-text diagnostic report as a list of lines and posts it form-encoded to the
 * configured report URL. Unless noAttachments is set, execute gathers the user's message, licensee
 * and host, app, OS, memory, storage, audio, time, connection, audio-thread stacks and settings.
 * Log lines since the timestamp are added in every case. The lines are URL-encoded into byte parts
 * after the account, timestamp and version fields. SubmitCallback takes the transfer result and
 * runs onSent or onFailed.
 */
package app.chat

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import app.account.Account2
import app.channel.ChatEntry
import app.connection.HttpClient
import app.connection.Network
import app.connection.TransferCallback
import app.core.BaseTask
import app.core.BatteryOptimizationChecker
import app.core.DeviceInfo
import app.core.ServerClock
import app.core2.AppState
import app.core2.DeviceInfo2
import app.core2.FileUtils
import app.core2.NetworkState
import app.core2.OverlayPermission
import app.core2.ImageUtils
import app.core2.TimerManager
import app.profile.AlertsOptions
import app.ui.AppGlobals
import app.util2.StringUtils
import com.ibnux.banten.R
import com.seldezo.ui.ClientHolder
import com.seldezo.ui.UiUtils
import com.seldezo.ui.SeldezoBaseApplication
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * text may be null. timestamp is the cutoff given to the log sink, so only entries since then are
 * reported. onSent and onFailed are optional and are run from the transfer callback.
 */
class FeedbackSubmitTask(
    private val client: SessionManager,
    private val text: String?,
    private val noAttachments: Boolean,
    private val timestamp: Long,
    private val onSent: Runnable?,
    val onFailed: Runnable?
) : BaseTask("submit feedback") {

    override fun execute() {
        // Read once and reused for the host fallback, the network name and the report URL, so all
        // three come from the same configuration.
        val config = AppGlobals.activeConfig

        val report = ArrayList<String>()
        // With noAttachments set, everything before the log section is skipped and the report
        // holds only log lines.
        if (!noAttachments) {
            // add a message
            TimerManager.getInstance()
            var msg = text
            // The replacements run in this order. Newlines are normalized first, so the blank-line
            // collapse sees uniform separators. Tabs become spaces before the double-space
            // replacement, so runs of tabs shrink along with runs of spaces.
            if (msg != null) {
                msg = StringUtils.normalizeNewlines(msg)!!
                msg = StringUtils.replaceAll(msg, "\n\n", "\n")!!
                msg = StringUtils.replaceAll(msg, "\t", " ")!!
                msg = StringUtils.replaceAll(msg, "  ", " ")!!
                // Trimming with it <= ' ' strips spaces and control characters at both ends; a
                // single newline then ends the entry.
                report.add(msg.trim { it <= ' ' } + "\n")
            }
            // add the licensee
            var licensee = NetworkConfig.getAppVersion()
            if (licensee != null) {
                // An empty version string is turned into null, so the licensee line, its separator
                // and the host line are all left out.
                licensee = if (licensee.length > 0) "Licensee: $licensee\n" else null
            }
            if (licensee != null) {
                report.add("----------------------\n")
                report.add(licensee)
                var host = NetworkConfig.getHostName()
                // Host falls back from the network host name to the active config path. It becomes
                // "Unknown host" when both are null or empty.
                host = if (!host.isNullOrEmpty()) host else config.getPath()
                if (host.isNullOrEmpty()) host = "Unknown host"
                report.add("Host: $host\n")
            }
            report.add("----------------------\n")

            // add some data
            var cpuAbi: String?
            var osVersion: String?
            val application = SeldezoBaseApplication.getInstance()
            val clientObj = ClientHolder.client
            val ctx = application.getApplicationContext()
            val activeConfig = AppGlobals.activeConfig
            var version = AppGlobals.appName + " " + DeviceInfo.getAppVersion()
            var team = activeConfig.getPath()
            // An empty active path falls back to the default config's path. The path is appended
            // after " / " only when one of them is non-empty.
            if (ImageUtils.isEmpty(team)) {
                team = AppGlobals.customizations.getDefaultConfig().getPath()
            }
            if (!ImageUtils.isEmpty(team)) version += " / " + team
            report.add("$version\n")
            report.add("Team: " + activeConfig.needsUpdate() + "\n")

            try {
                // CPU_ABI and CODENAME are read by reflection as static fields, hence get(null).
                // Any lookup or access failure yields the fixed fallback label instead.
                val field = Build::class.java.getField("CPU_ABI")
                cpuAbi = field.get(null) as String?
            } catch (ignored: Exception) {
                cpuAbi = "Unknown CPU"
            }

            try {
                val field = Build.VERSION::class.java.getField("CODENAME")
                osVersion = field.get(null) as String?
            } catch (ignored: Exception) {
                osVersion = "Unknown"
            }

            var previewSdk: Int
            report.add(DeviceInfo2.getDeviceModel() + "\n")
            report.add("$cpuAbi\n")
            report.add("Threads: " + TimerManager.getInstance().getTimestamp() + "\n")
            report.add(SeldezoBaseApplication.getInstance().getPackageName() + "\n")
            try {
                previewSdk = 0
                // PREVIEW_SDK_INT is read by reflection, and a positive value marks a developer
                // preview. A missing field or any throwable leaves the flag at 0.
                val field = Build.VERSION::class.java.getField("PREVIEW_SDK_INT")
                if (field.getInt(null) > 0) previewSdk = 1
            } catch (e: Throwable) {
                previewSdk = 0
            }

            // Release "14", SDK 34 and codename "REL" give "14 (API34, REL)". A preview build adds
            // " developer preview" before the closing parenthesis.
            report.add(Build.VERSION.RELEASE + " (API" + Build.VERSION.SDK_INT + ", " + osVersion + (if (previewSdk != 0) " developer preview" else "") + ")\n")
            report.add("Git branch: release-5.9.1\n")
            report.add("Git commit: 0c9a520\n")
            report.add("Build time: " + DeviceInfo2.formatBuildDate() + "\n")
            if (!ImageUtils.isEmpty("")) {
                report.add("Build name: \n")
            }

            var googleAppVersion: String?
            val context = SeldezoBaseApplication.getInstance()
            try {
                // Looks up the installed Google Play services package. If it is absent or the
                // lookup throws, the version is reported as "unknown".
                googleAppVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName
            } catch (exception: Throwable) {
                googleAppVersion = "unknown"
            }

            report.add("GMS app $googleAppVersion\n")

            report.add("GMS lib " + "20.0.0" + " (" + try {
                val cfg = AppState.getConfig()
                AppGlobals.appContext.getResources().getInteger(R.integer.google_play_services_version).toString()
            } catch (e: Throwable) {
                "unknown"
            } + ")\n")

            var dm = SeldezoBaseApplication.getInstance().getDisplayMetrics()
            report.add(dm.widthPixels.toString() + "x" + dm.heightPixels.toString() + "\n")

            report.add("Draw overlay enabled: " + OverlayPermission.hasOverlayPermission(ctx) + "\n")
            report.add("Battery optimization disabled: " + BatteryOptimizationChecker.isIgnoringBatteryOptimizations(ctx) + "\n")

            // Memory usage
            try {
                val runtime = Runtime.getRuntime()
                val maxMemory = runtime.maxMemory()
                val freeMemory = runtime.freeMemory()
                val totalMemory = runtime.totalMemory()
                val usedMemory = totalMemory - freeMemory

                // Load is used memory as a whole percent of the maximum heap, truncated by long
                // division: 64 MiB used of a 256 MiB max gives 25. The next line gives free, total
                // and max in MiB.
                val memoryLoad = (usedMemory * 100 / maxMemory)
                report.add("RAM load: ${memoryLoad}%\n")
                report.add("RAM (free/total/max): ${freeMemory / 1024 / 1024}/${totalMemory / 1024 / 1024}/${maxMemory / 1024 / 1024}\n")

            } catch (e: Throwable) {
                report.add("RAM: Error collecting data\n")
            }

            // Storage Information
            try {
                val presence = AppServices.getPresence()
                val storagePath = presence?.getRootDirectory()
                if (storagePath != null) {
                    report.add("Storage path: " + storagePath + "\n")
                    // Sizes are block size times block count. With 4096-byte blocks and 262144
                    // available blocks, free space is 1073741824 bytes, shown as 1024 MiB.
                    val stat = StatFs(storagePath)
                    val bytesTotal = stat.getBlockSizeLong() * stat.getBlockCountLong()
                    val bytesAvail = stat.getBlockSizeLong() * stat.getAvailableBlocksLong()
                    report.add("Storage (free/total): ${(bytesAvail / 1024) / 1024}/${(bytesTotal / 1024) / 1024}\n")
                } else {
                    report.add("Storage: No storage\n")
                }

            } catch (e: Throwable) {
                report.add("Storage: Error collecting data\n")
            }

            val mediaContext = AppServices.getMediaSink()
            // The audio section appears only when a media sink exists, and the volume lines also
            // need the system audio service.
            if (mediaContext != null) {
                report.add("Bluetooth: " + (if (mediaContext.isBluetoothConnected()) "available" else "not available") + "\n")
                report.add("Audio: " + mediaContext.getStreamName(mediaContext.getCallStreamType()) + "\n")
                val audioManagerReference = SeldezoBaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                if (audioManagerReference != null) {
                    // Each volume line shows current over maximum for one stream, e.g. "Music:
                    // 7/15". A throwable from any stream records the exception class and message
                    // and skips the remaining volume lines.
                    try {
                        report.add("Volumes\n")
                        report.add("Seldezo: " + audioManagerReference.getStreamVolume(mediaContext.getCallStreamType()) + "/" + audioManagerReference.getStreamMaxVolume(mediaContext.getCallStreamType()) + "\n")
                        report.add("Music: " + audioManagerReference.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" + audioManagerReference.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "\n")
                        report.add("Voice call: " + audioManagerReference.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "/" + audioManagerReference.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + "\n")
                        report.add("Notification: " + audioManagerReference.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + "/" + audioManagerReference.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) + "\n")
                        report.add("Ring: " + audioManagerReference.getStreamVolume(AudioManager.STREAM_RING) + "/" + audioManagerReference.getStreamMaxVolume(AudioManager.STREAM_RING) + "\n")
                    } catch (t: Throwable) {
                        report.add("Exception: ${t.javaClass.name} (${t.message})\n")
                    }
                }
            }

            report.add("Mic: " + DeviceInfo2.isKindleWithoutStore() + "\n")
            report.add("Tel: " + DeviceInfo2.hasTelephony() + "\n")
            report.add("Bluetooth LE: " + UiUtils.hasSystemFeature2(PackageManager.FEATURE_BLUETOOTH_LE) + "\n")

            report.add("Battery: " + DeviceInfo2.getBatteryStatus() + "\n")
            report.add("Time correction: " + ServerClock.getServerOffset() + " ms\n")
            report.add("Time zone: " + TimeZone.getDefault().getDisplayName() + "\n")
            report.add("DST: " + TimeZone.getDefault().inDaylightTime(Date()) + "\n")
            report.add("System time: " + System.currentTimeMillis() + "\n")
            report.add("Elapsed realtime: " + SystemClock.elapsedRealtime() + " ms\n")

            val netInfo = NetworkState.getInstance()
            report.add("Connection: " + netInfo.getNetworkTypeName() + "\n")

            val network = clientObj
            report.add("In call: " + (if (network.isConnecting()) "true" else "false") + "\n")
            report.add("Silent: " + (if (network.isDirty()) "true" else "false") + "\n")
            report.add("Effective status: " + ChatEntry.statusName(network.currentState()) + "\n")
            val runTime: Float
            try {
                // Run time is elapsed realtime since the application's start time, converted to
                // minutes: 180000 ms gives 3.0, printed as "3 minutes" with Locale.US formatting.
                runTime = ((SystemClock.elapsedRealtime() - SeldezoBaseApplication.getInstance().startTime).toFloat()) / (1000f * 60)
                report.add(String.format(Locale.US, "Run time: %.0f minutes\n", runTime))
            } catch (t: Throwable) {
                // ignore
            }
            val threadsCount = Thread.activeCount()
            if (threadsCount > 0) {
                // The array is pre-filled with the current thread only to meet the non-null
                // element type. enumerate overwrites the first count slots, and count can be
                // smaller than activeCount, so only those slots are read.
                val threads = Array(threadsCount) { Thread.currentThread() }
                val count = Thread.enumerate(threads)
                for (i in 0 until count) {
                    val thread = threads[i]
                    var threadName = thread.name
                    threadName = if (threadName != null) threadName else ""
                    // Only threads named exactly "Audio record thread" are dumped. Each stack
                    // frame becomes three entries: an indent, the frame text and a newline.
                    if (threadName == "Audio record thread") {
                        val stackTraceElements = thread.stackTrace
                        if (stackTraceElements.size > 0) {
                            report.add("\n")
                            report.add("Audio thread #${thread.id} call stack:\n")
                            for (ste in stackTraceElements) {
                                report.add("   ")
                                report.add(ste.toString())
                                report.add("\n")
                            }
                        }
                    }
                }
            }
            report.add("----------------------\n")

            // add config
            val prefs = AppState.getConfig()
            report.addAll(DeviceInfo2.describeValues(prefs))
            report.add("----------------------\n")
        }

        // add log
        val prefs = AppState.getConfig()
        // Log lines are added whether or not attachments were requested; entries.timestamp is sent
        // below as the timestamp field.
        val entries = AppGlobals.logSink.getEntriesSince(timestamp)
        val lines = entries.lines
        for (e in lines) {
            report.add(e + "\n")
        }

        // make POST data
        val postData = ArrayList<ByteArray>()
        val networkName: String = config.getHost2() ?: ""
        // With a network name, the username is the account id, a dot and the name, e.g.
        // "42.example"; with none, it is the account id alone.
        val authParam = if (networkName.isNotEmpty()) client.getAccountId() + "." + networkName else client.getAccountId()
        val usernameEncoded = "username=" + AlertsOptions.encodeUrl(authParam)
        postData.add(StringUtils.toUtf8Bytes(usernameEncoded)!!)
        val timeEncoded = "&timestamp=" + AlertsOptions.encodeUrl(entries.timestamp.toString())
        postData.add(StringUtils.toUtf8Bytes(timeEncoded)!!)
        // Loads the package version name once. markVersionLoaded runs even if the lookup throws,
        // so a failed lookup is not retried and whatever getVersionName returns is sent.
        if (!DeviceInfo.isVersionLoaded()) {
            val context = app.ui.AppGlobals.appContext
            var version = ""
            try {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                DeviceInfo.setVersionName(version)
            } catch (t: Throwable) {
                // ignore
            }
            DeviceInfo.markVersionLoaded()
        }
        val versionParam = "&version=" + AlertsOptions.encodeUrl(DeviceInfo.getVersionName())
        postData.add(StringUtils.toUtf8Bytes(versionParam)!!)
        // The network field is added only when the current user, cast to Account2, reports
        // isBlocked().
        if (((client.getCurrentUser() as Account2).isBlocked())) {
            val networkParam = "&network=" + AlertsOptions.encodeUrl(networkName)
            postData.add(StringUtils.toUtf8Bytes(networkParam)!!)
        }
        // Each report entry is encoded separately and added as its own part after the "&data="
        // key, so the data value is the entries' encodings in order.
        postData.add(StringUtils.toUtf8Bytes("&data=")!!)
        for (s in report) {
            val encoded = AlertsOptions.encodeUrl(s)
            postData.add(StringUtils.toUtf8Bytes(encoded)!!)
        }

        // send
        val transferClient = HttpClient()
        // The user agent prefix depends on whether the active config is the default one, followed
        // by a slash and the platform string.
        val userAgent = (if (app.ui.AppGlobals.activeConfig.isDefault()) "SeldezoWork" else "Seldezo") + "/" + DeviceInfo.getPlatform()
        val url = config.getReportUrl() ?: ""
        // The callback is registered before postParts, so the result of this post reaches
        // SubmitCallback; a null report URL becomes an empty string.
        val transferCallback = SubmitCallback(url, this)
        transferClient.register(transferCallback)
        transferClient.postParts(url, postData, "application/x-www-form-urlencoded", userAgent, false, true, null)

        // keep a local copy of the report
        if (onSent != null) {
            val presence = AppServices.getPresence()
            presence?.let {
                val log = presence.getCachedFile("seldezo-problem-report.txt")
                log?.let {
                    val file = FileUtils(it, 1)
                    // Nothing is written unless FileUtils opened the cached file. Each entry is
                    // passed to readFully as UTF-8 bytes, and the file is closed after the last
                    // one.
                    if (file.isOpen()) {
                        for (s in report) {
                            file.readFully(StringUtils.toUtf8Bytes(s)!!)
                        }
                        file.close()
                    }
                }
            }
        }
    }

    /**
     * Routes the transfer outcome. Success logs the URL and runs onSent; failure logs the URL with
     * the code and error text and runs onFailed. Either callback may be null, in which case only
     * the log line is written.
     */
    private class SubmitCallback(private val url: String, private val task: FeedbackSubmitTask) : TransferCallback {

        override fun onData(token: Network?, data: Array<ByteArray?>?) {
            AppState.getConfig().let {
                AppGlobals.logSink.info("Report sent to " + url)
                if (task.onSent != null) {
                    task.onSent.run()
                }
            }
        }

        override fun onError(token: Network?, code: Int, error: String?) {
            AppState.getConfig().let {
                AppGlobals.logSink.info("Report not sent to " + url + " (" + code + "; " + error + ")")
                if (task.onFailed != null) {
                    task.onFailed.run()
                }
            }
        }
    }
}
