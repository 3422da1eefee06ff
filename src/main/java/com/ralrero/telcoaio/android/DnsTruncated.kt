/*
 * Exception for a truncated response, on which the UDP path retries over TCP.
 */
package com.ralrero.telcoaio.android

import java.io.IOException

class DnsTruncated : IOException("Truncated DNS response")
