package com.ralrero.telcoaio.android

import java.math.BigInteger

/**
 * Result of a subnet calculation.
 */
data class Subnet(
    val network: String,
    val prefix: Int,
    val netmask: String?,
    val broadcast: String?,
    val first: String,
    val last: String,
    val total: BigInteger,
    val usable: BigInteger,
    val wildcard: String?,
    val ipClass: String?,
    val reserved: Boolean
)
