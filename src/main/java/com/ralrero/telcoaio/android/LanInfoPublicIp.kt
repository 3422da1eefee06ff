/*
 * Runs the public IP diagnostic, shows its result as the action output and records it under the
 * localized public IP label.
 */
package com.ralrero.telcoaio.android

import android.content.Context

internal suspend fun lanInfoPublicIp(
    context: Context,
    action: LanAction,
    record: (String, String) -> Unit,
) {
    val result = Diagnostics(context).run(Query(Tool.PUBLIC_IP, ""))
    action.output = result
    record(context.getString(R.string.public_ip), result)
}
