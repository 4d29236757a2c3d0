/*
 * Runs one side of a data migration between apps: a signed-in app acts as the exporter, and any
 * other app acts as the importer. start3 stores the environment, publishes the lock state,
 * registers a package-change receiver and calls initMigration. The importer broadcasts EXPORT to
 * the first package that passes a signature check, while the exporter broadcasts BEACON to the
 * consumer package. runExport checks the account, strings and label before it schedules
 * ExportTask. finishExport revokes the shared URI and sets the persisted dataExported flag, which
 * drives uiModeState and getActivityIntents.
 */
package com.seldezo.universalapkplugin

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import app.device.PackageSignatures
import app.device.UriUtils
import com.seldezo.core.UiMode
import com.seldezo.plugins.PlugIn
import com.seldezo.plugins.PlugInEnvironment
import com.seldezo.plugins.PlugInIntentSource
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

class UniversalApkPlugin : PlugIn, PlugInIntentSource {

    /**
     * finishExport revokes this URI's permission and then clears the field; null means there is
     * nothing to revoke.
     */
    internal var exportUri: Uri? = null
    private var packageChangeReceiver: BroadcastReceiver? = null
    /**
     * Holds lockedOut while the dataExported flag is set and an empty set otherwise; start3 and
     * setDataExported push the updates.
     */
    private val uiModeState: Subject<Set<UiMode>>

    init {
        // Seeding the BehaviorSubject with an empty set gives every subscriber a current value at
        // once, even before start3 runs.
        val uiModeState = BehaviorSubject.create<Set<UiMode>>()
        uiModeState.onNext(emptySet())
        this.uiModeState = uiModeState
    }

    override fun observeUsers(): Observable<Set<UiMode>> {
        return uiModeState
    }

    override fun getActivityIntents(): Array<Intent>? {
        val environment = environment
        // The launcher intent is returned only when the app is signed in, the export has completed
        // and the signature check still passes; every other case returns an empty array rather
        // than null.
        if (!environment.isSignedIn) {
            return arrayOf()
        }
        if (!isDataExported) {
            return arrayOf()
        }
        try {
            PackageSignatures.verifyPocIdApp(environment.context)
        } catch (ex: RuntimeException) {
            // A failed check also clears the persisted flag, which lifts the lockedOut state.
            setDataExported(false)
            return arrayOf()
        }
        val intent = Intent("android.intent.action.MAIN", null as Uri?)
        intent.setPackage("com.example.pttclient")
        intent.addCategory("android.intent.category.LAUNCHER")
        intent.setClassName(
                "com.example.pttclient",
                "com.seldezo.ui.MainActivity")
        // Opens the activity in a new task, or brings an existing instance to the front instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        return arrayOf(intent)
    }

    override fun start3(environment: PlugInEnvironment, onComplete: () -> Unit) {
        // This assignment must come first, because isDataExported, initMigration and every later
        // method read the lateinit environment and would throw if it were unset.
        this.environment = environment
        uiModeState.onNext(if (environment.isSignedIn && isDataExported) setOf(UiMode.lockedOut) else emptySet())
        PluginAccess.attach(this, environment)
        val packageChangeReceiver = PackageChangeReceiver(this)
        val filter = IntentFilter()
        filter.addAction("android.intent.action.PACKAGE_ADDED")
        filter.addAction("android.intent.action.PACKAGE_CHANGED")
        filter.addAction("android.intent.action.PACKAGE_REMOVED")
        filter.addDataScheme("package")
        // Package added, changed and removed broadcasts are matched only when they carry the
        // package data scheme.
        environment.context.registerReceiver(packageChangeReceiver, filter)
        this.packageChangeReceiver = packageChangeReceiver
        // Runs after the receiver is registered and before onComplete, so the first migration
        // broadcast goes out before the caller is told that start has finished.
        initMigration()
        onComplete()
    }

    override fun stop() {
        // Nulling the field afterwards stops a second stop call from unregistering the same
        // receiver again, which unregisterReceiver rejects with an exception.
        val packageChangeReceiver = packageChangeReceiver
        if (packageChangeReceiver != null) {
            environment.context.unregisterReceiver(packageChangeReceiver)
        }
        this.packageChangeReceiver = null
    }

    internal lateinit var environment: PlugInEnvironment

    /**
     * Set by the import branch of initMigration; FinishNotifier sends FINISH to this package and
     * does nothing while it is null.
     */
    internal var importTarget: String? = null

    /**
     * Read from config on every access, so it reflects a setDataExported call immediately.
     */
    private val isDataExported: Boolean
        get() = environment.config.getBooleanValue("dataExported")

    private fun initMigration() {
        // An app that is not signed in takes the importing side; a signed-in app takes the
        // exporting side.
        if (!environment.isSignedIn) {
            // The exporting side may be either the main app or the SDK build
            var proper: String
            // The two signature checks run in order, and the first one that does not throw picks
            // the target; if both throw, both messages are logged and nothing is sent.
            try {
                PackageSignatures.verifyClientApp(environment.context)
                proper = "net.loudtalks"
            } catch (exProper: RuntimeException) {
                try {
                    PackageSignatures.verifyPttSdkApp(environment.context)
                    proper = "com.pttsdk"
                } catch (exBeta: RuntimeException) {
                    environment.logger.logError("(UNIAPK) Import init failed (${exProper.message}; ${exBeta.message})")
                    return
                }
            }
            environment.logger.logInfo("(UNIAPK) Import init found a valid $proper")
            importTarget = proper
            val intent = Intent("com.seldezo.universalapkplugin.EXPORT")
            intent.setPackage(proper)
            environment.context.sendBroadcast(intent)
        } else {
            try {
                PackageSignatures.verifyPocIdApp(environment.context)
            } catch (ex: RuntimeException) {
                setDataExported(false)
                environment.logger.logError("(UNIAPK) Export init failed (${ex.message})")
                return
            }
            // A completed export is never repeated, so the beacon is sent only while the flag is
            // unset.
            if (isDataExported) {
                environment.logger.logError("(UNIAPK) Export init failed (export was completed earlier)")
                return
            }
            val targetPackage = "com.example.pttclient"
            environment.logger.logInfo("(UNIAPK) Export init found a valid $targetPackage")
            val intent = Intent("com.seldezo.universalapkplugin.BEACON")
            intent.setPackage(targetPackage)
            environment.context.sendBroadcast(intent)
        }
    }

    private fun setDataExported(value: Boolean) {
        if (value) {
            environment.logger.logInfo("(UNIAPK) Export is marking the app as foregone the migration")
            environment.config.setBooleanValue("dataExported", true)
            uiModeState.onNext(setOf(UiMode.lockedOut))
        } else {
            environment.logger.logInfo("(UNIAPK) Export is marking the app as not having foregone the migration")
            environment.config.clearEntry("dataExported")
            uiModeState.onNext(emptySet())
        }
    }

    fun runExport() {
        if (!environment.isSignedIn) {
            return
        }
        try {
            PackageSignatures.verifyPocIdApp(environment.context)
        } catch (ex: RuntimeException) {
            setDataExported(false)
            environment.logger.logError("(UNIAPK) Export failed (${ex.message})")
            return
        }
        environment.logger.logInfo("(UNIAPK) Export verified consumer package")

        // Only a non-null URI reaches ExportGrantTask on the UI runner, and every failure path
        // passes null. The lambda names this.environment because the local declared below shadows
        // the field.
        val finish = { uri: Uri? ->
            if (uri != null) {
                this.environment.uiRunner.submit(ExportGrantTask(this, uri, "com.example.pttclient"))
            }
        }
        // From this point the environment comes from PluginAccess, which start3 attached.
        val environment = PluginAccess.environment
        if (!environment.isSignedIn) {
            finish(null)
        } else {
            environment.logger.logInfo("(UNIAPK) Export is starting")
            val localizer = environment.strings
            if (!localizer.isConnected()) {
                environment.logger.logError("(UNIAPK) Export failed: invalid customization")
                finish(null)
            } else {
                val configName: String? = environment.account?.getLabel()
                // An empty label is rejected the same way as a missing one.
                if (configName == null || configName.isEmpty()) {
                    environment.logger.logError("(UNIAPK) Export failed: invalid config")
                    finish(null)
                } else {
                    val networkUrl: String? = localizer.getPhone()
                    if (networkUrl == null || networkUrl.isEmpty()) {
                        environment.logger.logError("(UNIAPK) Export failed: invalid network URL")
                        finish(null)
                    } else {
                        val accountService = environment.accountService
                        // The export runs on the scheduler rather than the caller's thread and
                        // reports its result through finish.
                        environment.scheduler.execute(
                            ExportTask(accountService, environment, finish, configName, networkUrl),
                            "uniapk export",
                        )
                    }
                }
            }
        }
    }

    /**
     * When a beacon arrives, an importer reruns its init, which gives it another try if its first
     * attempt failed; a signed-in app ignores the beacon.
     */
    fun onBeaconReceived() {
        if (!environment.isSignedIn) {
            environment.logger.logInfo("(UNIAPK) Import received a beacon")
            initMigration()
        }
    }

    fun finishExport() {
        // Revokes the granted URI permission if there is one, then clears exportUri.
        val finish = {
            val exportUri = exportUri
            if (exportUri != null) {
                UriUtils.revokePermission(environment.context, exportUri)
            }
            this.exportUri = null
        }
        val environment = PluginAccess.environment
        if (!environment.isSignedIn) {
            finish()
        } else {
            environment.logger.logInfo("(UNIAPK) Export is wrapping up")
            // When the app is signed in, the revoke runs later on the scheduler instead of inline.
            environment.scheduler.execute(
                Callback(finish),
                "uniapk finish",
            )
        }
        // The flag is set immediately, possibly before the scheduled revoke has run, and this also
        // switches uiModeState to lockedOut.
        setDataExported(true)
    }
}
