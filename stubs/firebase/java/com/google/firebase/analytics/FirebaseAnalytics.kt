/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics, with only the members AndroidAnalytics
 * calls. It sends nothing anywhere: while collection is enabled and analytics storage is granted,
 * each event is written to the log.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    private var collection = false
    private var storage = ConsentStatus.DENIED

    fun setConsent(consent: Map<ConsentType, ConsentStatus>) {
        consent[ConsentType.ANALYTICS_STORAGE]?.let { storage = it }
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) { collection = enabled }

    fun logEvent(name: String, parameters: Bundle?) {
        if (collection && storage == ConsentStatus.GRANTED) Log.d("FirebaseAnalytics", "$name $parameters")
    }

    fun resetAnalyticsData() {}

    companion object {
        private var instance: FirebaseAnalytics? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: FirebaseAnalytics().also { instance = it }
    }
}
