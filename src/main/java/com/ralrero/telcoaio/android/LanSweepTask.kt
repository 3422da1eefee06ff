/*
 * Pings a list of hosts four at a time, publishes progress through shared state and builds a text
 * report. Before each batch and again at the end, it checks that the device is still on the
 * network the sweep started on, and throws InputError if not. When a store exists, it publishes
 * the set of responding hosts. If a baseline is also set, it appends added and missing hosts and
 * may send a notification. The finished report goes to the action and to record.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/* A whole network sweep over the targets, pinged in batches. */
internal class LanSweepTask(
  val targets: List<String>,
  val network: LanNetwork,
  val link: LanLink,
  val context: Context,
  val store: LanStore?,
  val action: LanAction,
  val record: (String, String) -> Unit,
  val snapshot: MutableState<Set<String>?>,
  val progress: MutableState<String>,
  val iface: String?,
  val inventory: Boolean,
  val baseline: MutableState<LanBaseline?>,
  val profile: MutableState<String>) {
  suspend fun run() {
    // Pings are bound to the link's interface; a link without one cannot be swept.
    val iface = iface ?: throw InputError(R.string.lan_no_interface)
    val responded = mutableSetOf<String>()
    var done = 0
    // Observers see null until a sweep with a store finishes; after an exception it stays null.
    snapshot.value = null

    val lines = mutableListOf<String>()
    progress.value = ""
    // With 10 targets the batches are 4, 4 and 2, so at most four pings run at once.
    for (batch in targets.chunked(4)) {
      // Abort if the device is no longer on the network the sweep started on.
      if (network.current()?.network != link.network) {
        throw InputError(R.string.lan_network_changed)
      }
      // Ping the whole batch concurrently as structured child coroutines.
      val results = coroutineScope {
        batch.map { host ->
          async { host to LanSweep.ping(host, iface) }
        }.awaitAll()
      }
      for ((host, alive) in results) {
        done += 1
        if (alive) responded.add(host)
        // In inventory mode, silent hosts still count toward progress but get no report line.
        if (!alive && inventory) continue
        lines.add("$host   ${context.getString(if (alive) R.string.lan_responded else R.string.lan_no_reply)}")
      }
      // Progress updates once per batch, so with 10 targets it reads 4, 8, then 10 done.
      progress.value = context.getString(R.string.lan_count_done, done, targets.size)
    }
    // Check once more before reporting, so a changed network never yields a result.
    if (network.current()?.network != link.network) {
      throw InputError(R.string.lan_network_changed)
    }
    val summary = context.getString(R.string.lan_responses, responded.size, targets.size)
    if (store != null) {
      snapshot.value = responded
      // Compare against the current baseline; the baseline itself is not changed here.
      val base = baseline.value
      if (base != null) {
        val diff = LanChanges.compare(base.services, responded)
        lines.add(context.getString(R.string.lan_watch_added) + "\n" +
          diff.added.joinToString("\n").ifEmpty { "—" })
        lines.add(context.getString(R.string.lan_watch_missing) + "\n" +
          diff.missing.joinToString("\n").ifEmpty { "—" })
        if (store.alerts && diff.added.isNotEmpty()) {
          lanNotify(context, profile.value, diff.added)
        }
      }
    }
    val output = (listOf(summary) + lines).joinToString("\n")
    action.output = output
    // The targets list must not be empty, because first() and last() throw on an empty list.
    record("${targets.first()} – ${targets.last()}", output)
  }
}
