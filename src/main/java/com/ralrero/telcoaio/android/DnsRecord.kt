/*
 * One DNS answer as shown: owner name, numeric type, TTL in seconds and the data in presentation form.
 */
package com.ralrero.telcoaio.android

data class DnsRecord(val name: String, val type: Int, val ttl: Long, val data: String)
