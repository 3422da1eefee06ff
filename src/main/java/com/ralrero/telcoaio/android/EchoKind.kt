/*
 * What one ping answer was: a reply from the target, no reply, an unreachable error or a hop
 * (TTL exceeded on the way).
 */
package com.ralrero.telcoaio.android

enum class EchoKind { REPLY, TIMEOUT, UNREACHABLE, HOP }
