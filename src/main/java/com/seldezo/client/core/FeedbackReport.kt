package com.seldezo.client.core

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import app.device.BackgroundTask
import app.device.BatteryOptimization
import app.device.Clock
import app.expiry.Callback
import app.expiry.HttpRequestClient
import app.expiry.Link
import app.core.audio.AudioRouter
import app.roster.Contact
import app.session.ByteStream
import app.session.StringUtils
import settings.SettingsCatalog
import app.text.TextBuilders
import com.lanrinex.pocid.R
import com.seldezo.platform.DeviceInfo
import com.seldezo.platform.Environment
import com.seldezo.platform.FileLock
import com.seldezo.platform.NetworkMonitor
import com.seldezo.platform.OverlayPermissions
import com.seldezo.platform.StringHelper
import com.seldezo.platform.TimerManager
import com.seldezo.platform.AppInfo
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.Svc
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Background task that builds a diagnostic report plus recent logs and posts it form-encoded to
 * the roster's feedback URL. onSuccess and onFailure run from the HTTP callback.
 */
class FeedbackReport internal constructor(
    private val client: ClientCore,
    description: String?,
    skipDiagnostics: Boolean,
    startTime: Long,
    onSuccess: Runnable?,
    onFailure: Runnable?
) : BackgroundTask("Submit feedback") {
    private val description: String?
    private val logTime: Long
    private val skipDiagnostics: Boolean
    private val onSuccess: Runnable?
    val onFailure: Runnable?

    override fun doWork() {
        val data = ArrayList<String>()

        // When diagnostics are skipped, the description and device details are dropped too, and
        // only log lines are sent.
        if (!skipDiagnostics) {
            TimerManager.getInstance()
            if (description != null) {
                var s = description
                // Compacts the user's text. The trailing newline keeps the next section on its own
                // line.
                s = StringUtils.normalizeNewlines(s)
                s = StringUtils.replaceAll(s, "\n\n", "\n")
                s = StringUtils.replaceAll(s, "\t", " ")
                s = StringUtils.replaceAll(s, "  ", " ")
                s = s.trim { it <= ' ' }
                s += "\n"
                data.add(s)
            }
            val licensee = NetworkConfig.getLicensee()
            if (licensee != null && licensee.length > 0) {
                data.add("----------------------\n")
                data.add("Licensee: $licensee} \n")

                var host = "Unknown host"
                if (!StringHelper.isEmpty(client.currentRoster.getTopic())) host = client.currentRoster.getTopic()
                // The network config host, when set, takes precedence over the roster host.
                if (!StringHelper.isEmpty(NetworkConfig.getHostName())) host = NetworkConfig.getHostName()
                data.add("Host: $host\n")
            }
            data.add("----------------------\n")
            val account = SeldezoBaseApplication.getInstance().getClient()
            val context: Context = SeldezoBaseApplication.getInstance().applicationContext
            val accountInfo = account.defaultCustomization
            var line: String
            val rosterInfo = account.currentRoster
            line = rosterInfo.getSessionKey()
            line += " "
            line += AppInfo.getVersionName()
            var siteName = rosterInfo.getTopic()
            if (StringHelper.isEmpty(siteName)) {
                siteName = accountInfo.getTopic()
            }
            if (!StringHelper.isEmpty(siteName)) line = TextBuilders.concatTriple(line, " / ", siteName)
            line += "\n"
            data.add(line)
            var s = "Unknown CPU"
            try {
                // Fields are read by reflection. Any failure keeps the fallback text instead of
                // aborting the report.
                val f = Build::class.java.getField("CPU_ABI")
                s = f.get(null) as String
            } catch (ex: Exception) {
            }
            var codename = "Unknown"
            try {
                val f = Build.VERSION::class.java.getField("CODENAME")
                codename = f.get(null) as String
            } catch (ex: Exception) {
            }
            data.add("${DeviceInfo.getDeviceName()}\n")
            data.add("$s\n")
            data.add("Threads: " + TimerManager.getInstance().getLastConnectTime() + "\n")
            data.add(SeldezoBaseApplication.getInstance().getPackageName().toString() + "\n")
            s = ("${Build.VERSION.RELEASE} (API${Build.VERSION.SDK_INT}, $codename")
            // A PREVIEW_SDK_INT above zero marks a preview build. A missing field counts as not a
            // preview.
            val preview: Boolean = try {
                val f = Build.VERSION::class.java.getField("PREVIEW_SDK_INT")
                f.getInt(null) > 0
            } catch (ex: Throwable) {
                false
            }
            if (preview) s += " developer preview"
            s += ")\n"
            data.add(s)
            data.add("Git branch: release-4.107.4\n")
            data.add("Git commit: e434193\n")
            data.add("Build time: ${DeviceInfo.getBuildDate()}\n")
            if (!StringHelper.isEmpty("")) data.add("Build name: \n")
            var gms = "unknown"
            try {
                gms = SeldezoBaseApplication.getInstance().packageManager.getPackageInfo("com.google.android.gms", 0).versionName
            } catch (ex: Throwable) {
            }
            data.add(TextBuilders.newBuilderWith("GMS app ").append(gms).append("\n").toString())
            gms = "unknown"
            try {
                gms = Environment.getAppContext().resources.getInteger(R.integer.google_play_services_version).toString()
            } catch (ex: Throwable) {
            }
            data.add("GMS lib " + TextBuilders.newBuilderWith("18.0.0 (").append(gms).append(")").toString() + "\n")
            val metrics = SeldezoBaseApplication.getInstance().getDisplayMetrics()
            data.add("${metrics.widthPixels}x${metrics.heightPixels}\n")
            data.add("Draw overlay enabled: " + OverlayPermissions.hasOverlayPermission(context) + "\n")
            data.add("Battery optimization disabled: " + BatteryOptimization.isUnrestrictedBattery(context) + "\n")

            // collect used ram
            try {
                val r = Runtime.getRuntime()
                val max_ram = r.maxMemory()
                val free_ram = r.freeMemory()
                val total_ram = r.totalMemory()
                // Example: max 512 MB and free 128 MB give (512-128)*100/512 = 75%. A zero max
                // throws ArithmeticException, which is reported as an error line.
                data.add("RAM load: ${(max_ram - free_ram) * 100L / max_ram}%\n")
                data.add("RAM (free/total/max): ${free_ram / 1024L / 1024L}/${total_ram / 1024L / 1024L}/${max_ram / 1024L / 1024L}\n")
            } catch (ex: Throwable) {
                data.add("RAM: Error collecting data\n")
            }

            // collect used storage
            try {
                val path = Analytics.getStoragePaths()?.getBaseDirectory()
                if (path != null) {
                    data.add("Storage path: ${path}\n")
                    val stat = StatFs(path)
                    // Values are widened to Long before multiplying. 2,000,000 blocks × 4096 bytes
                    // would overflow Int.
                    val total_storage = stat.blockCount.toLong() * stat.blockSize.toLong()
                    data.add("Storage (free/total): ${stat.availableBlocks.toLong() * stat.blockSize.toLong() / 1024L / 1024L}/${total_storage / 1024L / 1024L}\n")
                } else {
                    data.add("Storage: No storage\n")
                }
            } catch (ex: Throwable) {
                data.add("Storage: Error collecting data\n")
            }

            // audio routing
            val audioRouter: AudioRouter? = Analytics.getAudioRouter()
            if (audioRouter != null) {
                data.add(TextBuilders.newBuilderWith("Bluetooth: ")
                    .append(if (audioRouter.isActive2()) "available\n" else "not available\n").toString())
                data.add("Audio: ${audioRouter.getRoute()}\n")
                val audioManager = SeldezoBaseApplication.getInstance().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                // log volumes
                try {
                    if (audioManager != null) {
                        data.add("Volumes\n")
                        data.add("Seldezo: ${audioManager.getStreamVolume(audioRouter.getVolume())}/${audioManager.getStreamMaxVolume(audioRouter.getVolume())}\n")
                        data.add("Music: ${audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}\n")
                        data.add("Voice call: ${audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)}\n")
                        data.add("Notification: ${audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)}\n")
                        data.add("Ring: ${audioManager.getStreamVolume(AudioManager.STREAM_RING)}/${audioManager.getStreamMaxVolume(AudioManager.STREAM_RING)}\n")
                    }
                } catch (ex: Throwable) {
                    data.add(TextBuilders.newBuilderWith("Exception: ").append(ex.javaClass.name).append(" (").append(ex.message).append(")\n").toString())
                }
            }


            data.add(TextBuilders.newBuilderWith("Mic: ").append(DeviceInfo.isKindleSupported()).append("\n").toString())
            data.add("Tel: " + DeviceInfo.hasTelephony() + "\n")
            data.add("Bluetooth LE: " + DeviceInfo.hasBluetoothLe() + "\n")
            data.add("Battery: " + DeviceInfo.getBatteryStatus() + "\n")
            data.add("Time correction: " + Clock.getTimeOffset() + " ms\n")
            data.add("Time zone: " + TimeZone.getDefault().displayName + "\n")
            data.add("DST: " + TimeZone.getDefault().inDaylightTime(Date()) + "\n")
            data.add("System time: " + System.currentTimeMillis() + "\n")
            data.add("Elapsed realtime: " + SystemClock.elapsedRealtime() + " ms\n")
            data.add("Connection: " + NetworkMonitor.getInstance().getEndpoint() + "\n")
            data.add("In call: " + Svc.isInCall() + "\n")
            data.add("Silent: " + !DeviceInfo.isRingerOn() + "\n")
            val status = Contact.statusName(account.getConnectionState())
            data.add("Effective status: $status\n")

            try  {
                // Whole minutes with rounding: 90,000 ms is 1.5 minutes and prints as "2 minutes".
                data.add("Run time: ${String.format(Locale.US, "%.0f minutes\n", (SystemClock.elapsedRealtime() - SeldezoBaseApplication.getInstance().getLaunchTime()) / 60000.0f)}")
            } catch (ex: Throwable) { }

            // activeCount is an estimate. enumerate may fill fewer slots, so only the first size
            // entries are read.
            val count = Thread.activeCount()
            if (count > 0) {
                val threads = arrayOfNulls<Thread>(count)
                val size = Thread.enumerate(threads)
                for (i in 0 until size) {
                    val thread = threads[i]
                    val name = thread!!.name ?: ""
                    // Only the thread with this exact name has its call stack dumped.
                    if (name == "Audio record thread") {
                        val stack = thread.stackTrace
                        if (stack.size > 0) {
                            data.add("\n")
                            data.add("Audio thread #" + thread.id + " call stack:\n")
                            for (element in stack) {
                                data.add("   ")
                                data.add(element.toString())
                                data.add("\n")
                            }
                        }
                    }
                }
            }
            data.add("----------------------\n")
            val config: ConfigStore = Environment.config
            client.account.isMesh()
            val dump = DeviceInfo.dumpConfig(config)
            data.addAll(dump)
            data.add("----------------------\n")
        }
        // Logs since logTime are appended even when diagnostics are skipped.
        val logs = Environment.getCoreSettings().dumpLogs(logTime)
        for (line in logs.logs) {
            data.add(line + "\n")
        }
        // The body is a list of chunks. Values are URI-encoded, but field names and separators are
        // not.
        val body: MutableList<ByteArray> = ArrayList()
        var line = "username=" + Uri.encode(client.username)
        body.add(StringUtils.toUtf8Bytes(line))
        line = "&" + "timestamp=" + Uri.encode(logs.timestamp.toString())
        body.add(StringUtils.toUtf8Bytes(line))
        line = "&" + "version=" + Uri.encode(AppInfo.getVersionName())
        body.add(StringUtils.toUtf8Bytes(line))
        // network is included only for an active account.
        if (client.getAccount().isActive()) {
            line = "&network=" + Uri.encode(client.defaultCustomization.getCountry())
            body.add(StringUtils.toUtf8Bytes(line))
        }
        // data must stay the last field, because every diagnostic chunk is appended to its value.
        line = "&data="
        body.add(StringUtils.toUtf8Bytes(line))
        for (v in data) {
            body.add(StringUtils.toUtf8Bytes(Uri.encode(v)))
        }
        val conn: Link = HttpRequestClient()
        val userAgent = ((if (client.currentRoster.isCustom()) "SeldezoWork/" else "Seldezo/")
            .toString() + DeviceInfo.getPlatformName())
        conn.setListener(object : Callback {
            override fun onSuccess(
                recipient: Link,
                attachments: Array<ByteArray?>?
            ) {
                Environment.getCoreSettings().write("Report sent to " + client.currentRoster.getUserName())
                if (onSuccess != null) {
                    onSuccess.run()
                }
            }

            override fun onError(recipient: Link, errorCode: Int, errorText: String?) {
                Environment.getCoreSettings().write("Report not sent: $errorCode; $errorText")
                if (onFailure != null) {
                    onFailure.run()
                }
            }
        })
        conn.sendBatch(client.currentRoster.getUserName(), body, "application/x-www-form-urlencoded", userAgent, false, true, null)
        // The local copy is written only when a success callback exists. Writing it does not
        // depend on the upload result.
        if (onSuccess != null) {
            var path: String? = null
            val analytics = Analytics.getStoragePaths()
            if (analytics != null) {
                path = analytics.getTempFile("seldezo-problem-report.txt")
            }
            if (path != null) {
                val file: ByteStream = FileLock(path, 1)
                // Nothing is written if the file could not be opened.
                if (file.isOpen()) {
                    for (v in data) {
                        file.writeAll(StringUtils.toUtf8Bytes(v))
                    }
                    file.close()
                }
            }
        }
    }

    init {
        this.description = description
        this.skipDiagnostics = skipDiagnostics
        // startTime is the cutoff passed to dumpLogs.
        logTime = startTime
        this.onSuccess = onSuccess
        this.onFailure = onFailure
    }
}
