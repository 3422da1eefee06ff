/*
 * Exception carrying a DNS response code, which is shown in its message.
 */
package com.ralrero.telcoaio.android

import java.io.IOException

class DnsStatus(val code: Int) : IOException("DNS RCODE $code")
