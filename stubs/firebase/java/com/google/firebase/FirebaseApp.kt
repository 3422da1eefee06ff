/*
 * Stand-in for com.google.firebase.FirebaseApp, with only initializeApp: it gives null when the app
 * carries no Firebase settings, as the real library does.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? =
            FirebaseOptions.fromResource(context)?.let { FirebaseApp() }
    }
}
