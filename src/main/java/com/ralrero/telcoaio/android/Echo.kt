/*
 * Holds an EchoKind together with an optional IP and an optional millisecond time.
 */
package com.ralrero.telcoaio.android

data class Echo(
    val kind: EchoKind,
    val ip: String? = null,
    val ms: Double? = null,
)
