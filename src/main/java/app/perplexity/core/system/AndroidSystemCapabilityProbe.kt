/*
 * Queries the Android system for six optional capabilities and turns each finding into a
 * CapabilityReport that holds a state and a readable detail. inspect runs the checks in a fixed
 * order and returns one report per check. Nothing is cached, so every call asks the system again.
 * Each check reduces what it finds to booleans and passes them to classify, which picks the state.
 */
package app.perplexity.core.system

import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.speech.SpeechRecognizer
import androidx.core.app.NotificationManagerCompat

class AndroidSystemCapabilityProbe(private val context: Context) : SystemCapabilityProbe {
    /**
     * Reports come back in the order of these calls, and each check runs synchronously on the
     * caller's thread.
     */
    override fun inspect(): List<CapabilityReport> = listOf(
        voiceRole(), speechRecognition(), widgets(), notifications(), appFunctions(), vendorHotword(),
    )

    private fun voiceRole(): CapabilityReport {
        // RoleManager exists only from API 29, so older devices get UNSUPPORTED with the version
        // message from report.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return report(SystemCapability.VOICE_ROLE, false)
        val roles = context.getSystemService(RoleManager::class.java)
        val available = roles?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) == true
        // The !! cannot throw here: available is true only when roles was non-null, and && skips
        // the call otherwise.
        val held = available && roles!!.isRoleHeld(RoleManager.ROLE_ASSISTANT)
        // Passing held as both configured and enabled yields ENABLED when held and AVAILABLE when
        // merely available, so this call never yields CONFIGURED.
        return CapabilityReport(
            SystemCapability.VOICE_ROLE,
            classify(available, held, held),
            when {
                held -> "Selected as the device assistant"
                available -> "Device role is available but not selected"
                else -> "Device does not expose the assistant role"
            },
        )
    }

    private fun speechRecognition(): CapabilityReport {
        val available = SpeechRecognizer.isRecognitionAvailable(context)
        return CapabilityReport(
            SystemCapability.SPEECH_RECOGNITION,
            classify(available),
            if (available) "A system recognition service is installed" else "No recognition service is installed",
        )
    }

    private fun widgets(): CapabilityReport {
        val available = context.packageManager.hasSystemFeature(PackageManager.FEATURE_APP_WIDGETS)
        return CapabilityReport(
            SystemCapability.WIDGETS,
            classify(available),
            if (available) "Launcher supports app widgets; this app has no provider registered" else "Launcher does not report widget support",
        )
    }

    private fun notifications(): CapabilityReport {
        val service = context.getSystemService(NotificationManager::class.java)
        val available = service != null
        // allowed implies available. The compat call reports whether this app's notifications are
        // switched on, so a present service with blocked notifications gives AVAILABLE.
        val allowed = available && NotificationManagerCompat.from(context).areNotificationsEnabled()
        return CapabilityReport(
            SystemCapability.NOTIFICATIONS,
            classify(available, allowed, allowed),
            when {
                allowed -> "App notifications are enabled"
                available -> "Notifications are available but disabled for this app"
                else -> "Notification service is unavailable"
            },
        )
    }

    private fun appFunctions(): CapabilityReport {
        // Looks up the Jetpack and the platform AppFunctions classes by name.
        val available = classExists("androidx.appfunctions.AppFunctionManager") ||
            classExists("android.app.appfunctions.AppFunctionManager")
        return CapabilityReport(
            SystemCapability.APP_FUNCTIONS,
            classify(available),
            if (available) "An App Functions API is present; no functions are registered" else "No supported App Functions API is present",
        )
    }

    private fun vendorHotword(): CapabilityReport {
        // Available only when the vendor feature is present and a service resolves the hotword action.
        val manufacturerDevice = context.packageManager.hasSystemFeature("com.samsung.feature.samsung_experience_mobile")
        val intent = Intent("samsung.hotword.service")
        // The ResolveInfoFlags overload exists from API 33, and older levels must use the int-flag
        // overload, which is deprecated on newer ones.
        val services = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentServices(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        val available = manufacturerDevice && services.isNotEmpty()
        return CapabilityReport(
            SystemCapability.VENDOR_HOTWORD,
            classify(available),
            when {
                available -> "A service resolves samsung.hotword.service; no adapter is configured"
                // With the vendor feature present but no resolving service, available is false, so
                // the state is UNSUPPORTED and this branch explains why.
                manufacturerDevice -> "Vendor device detected, but no visible hotword service resolves the evidenced action"
                else -> "No supported optional vendor capability detected"
            },
        )
    }

    /**
     * voiceRole uses this for pre-API-29 devices, where available is false and the state is
     * UNSUPPORTED.
     */
    private fun report(capability: SystemCapability, available: Boolean) = CapabilityReport(
        capability,
        classify(available),
        if (available) "Available" else "Requires Android 10 or newer",
    )

    /**
     * Because initialize is false, the class loads without running its static initializer, and any
     * Throwable from lookup or linking counts as absent.
     */
    private fun classExists(name: String): Boolean =
        runCatching { Class.forName(name, false, context.classLoader) }.isSuccess
}
