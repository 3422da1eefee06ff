/*
 * The difference between a saved baseline and a new snapshot: entries that are new (added) and
 * entries that are gone (missing), each sorted.
 */
package com.ralrero.telcoaio.android

data class LanChanges(val added: List<String>, val missing: List<String>) {
    companion object {
        fun compare(saved: Set<String>, now: Set<String>) = LanChanges((now - saved).sorted(), (saved - now).sorted())
    }
}
