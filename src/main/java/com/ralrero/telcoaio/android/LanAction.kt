/*
 * Runs one suspend block at a time in the caller's scope, publishing running, error and output as
 * Compose state. run launches the block through AndroidAnalytics.events.measure and turns failures
 * into localized error text; stop cancels the job.
 */
package com.ralrero.telcoaio.android

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LanAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val tool: Tool?,
) {

    private var job: Job? = null

    var running by mutableStateOf(false)
        private set

    var error by mutableStateOf("")
        private set

    var output by mutableStateOf("")

    fun fail(resource: Int) {
        error = context.getString(resource)
        output = ""
    }

    fun run(block: suspend () -> Unit) {
        // A call made while a block is running is ignored, so a second tap never starts a parallel
        // job.
        if (running) return
        error = ""
        output = ""
        running = true
        job = scope.launch {
            try {
                AndroidAnalytics.events.measure(tool, block)
            } catch (failure: CancellationException) {
                // Rethrown so that cancellation from stop ends the coroutine without being
                // reported as a network error.
                throw failure
            } catch (invalid: InputError) {
                error = context.getString(invalid.resource)
            } catch (failure: Exception) {
                val message = failure.localizedMessage ?: failure.javaClass.simpleName
                error = context.getString(R.string.network_error, message)
            } finally {
                running = false
            }
        }
    }

    fun stop() {
        job?.cancel()
        output = context.getString(R.string.cancelled)
    }
}
