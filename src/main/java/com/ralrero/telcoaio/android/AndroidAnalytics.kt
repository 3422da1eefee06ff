/*
 * Keeps Firebase Analytics behind a stored opt-in flag. start creates the client and wires the
 * shared events object to log through it. setEnabled saves the user's choice and then either
 * starts collection, or stops it, denies storage consent and clears collected data. The client
 * field doubles as the started marker, so start's setup runs at most once until setEnabled(false)
 * sets it back to null.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics

object AndroidAnalytics {
    private var client: FirebaseAnalytics? = null
    val events = UsageEvents()

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("usage_analytics", Context.MODE_PRIVATE)

    fun isAvailable(context: Context): Boolean {
        // Collection counts as possible only when resource-based Firebase options exist with an
        // Android app id, an API key and a project id.
        val options = FirebaseOptions.fromResource(context) ?: return false
        return options.applicationId.contains(":android:") &&
            !options.apiKey.isNullOrBlank() &&
            !options.projectId.isNullOrBlank()
    }

    fun isEnabled(context: Context) =
        preferences(context).getBoolean("opt_in", false) && isAvailable(context)

    fun start(context: Context) {
        if (client != null || !isEnabled(context)) return
        val app = context.applicationContext
        // If initializeApp yields null, client stays null and a later call can try again.
        FirebaseApp.initializeApp(app) ?: return
        val analytics = FirebaseAnalytics.getInstance(app).also {
            it.setConsent(consent(FirebaseAnalytics.ConsentStatus.GRANTED))
            it.setAnalyticsCollectionEnabled(true)
        }
        client = analytics
        val buildEnvironment = if (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            "debug"
        } else "production"
        // Every logged event carries build_environment in addition to its own string fields.
        events.enable { event, fields ->
            analytics.logEvent(event, Bundle().apply {
                putString("build_environment", buildEnvironment)
                fields.forEach { (key, value) -> putString(key, value) }
            })
        }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // An opt-in is not saved when Firebase is unavailable, but an opt-out is always saved.
        if (enabled && !isAvailable(context)) return
        preferences(context).edit().putBoolean("opt_in", enabled).apply()
        if (enabled) {
            start(context)
            return
        }
        events.disable()
        client?.apply {
            setAnalyticsCollectionEnabled(false)
            setConsent(consent(FirebaseAnalytics.ConsentStatus.DENIED))
            resetAnalyticsData()
        }
        client = null
    }

    // Only analytics storage follows the user's choice; all ad-related consent stays denied
    private fun consent(analyticsStorage: FirebaseAnalytics.ConsentStatus) = mapOf(
        FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to analyticsStorage,
        FirebaseAnalytics.ConsentType.AD_STORAGE to FirebaseAnalytics.ConsentStatus.DENIED,
        FirebaseAnalytics.ConsentType.AD_USER_DATA to FirebaseAnalytics.ConsentStatus.DENIED,
        FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to FirebaseAnalytics.ConsentStatus.DENIED,
    )
}
