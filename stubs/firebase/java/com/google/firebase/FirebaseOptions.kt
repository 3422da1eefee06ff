/*
 * Stand-in for com.google.firebase.FirebaseOptions (Firebase is not served by the registries here),
 * with only the members AndroidAnalytics uses. fromResource reads the usual string resources by
 * name and gives null without a google_app_id, as the real library does; the app carries none.
 */
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String?,
    val projectId: String?,
) {
    companion object {
        @JvmStatic
        fun fromResource(context: Context): FirebaseOptions? {
            val resources = context.resources
            fun value(name: String): String? =
                resources.getIdentifier(name, "string", context.packageName).takeIf { it != 0 }
                    ?.let { resources.getString(it) }?.takeIf { it.isNotBlank() }
            val applicationId = value("google_app_id") ?: return null
            return FirebaseOptions(applicationId, value("google_api_key"), value("project_id"))
        }
    }
}
