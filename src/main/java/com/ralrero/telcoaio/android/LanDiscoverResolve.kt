/*
 * Resolves one discovered service, shows the resolved text as the action output and records it
 * under the service name.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import android.net.nsd.NsdServiceInfo

internal suspend fun lanDiscoverResolve(
    context: Context,
    info: NsdServiceInfo,
    action: LanAction,
    record: (String, String) -> Unit,
) {
    val result = LanBonjour.resolve(context, info)
    action.output = result
    record(info.serviceName, result)
}
