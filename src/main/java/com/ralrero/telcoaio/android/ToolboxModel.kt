/*
 * Holds the Compose-observable state for one selected query and runs it through the engine. change
 * resets the query, result and error and silently cancels any running job. run launches a single
 * coroutine on viewModelScope, limits it with a timeout and trims its text. It then either records
 * the text into history, which is persisted through store on every change, or maps each failure to
 * a localized error string.
 */
package com.ralrero.telcoaio.android

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONException

/**
 * Single source of truth for the whole app: the current query, its result or
 * error, the running state and the persisted history.
 */
class ToolboxModel(app: Application) : AndroidViewModel(app) {
    internal val engine = Diagnostics(app)
    private val store = History(app)

    /**
     * Loaded from store once, when the model is constructed.
     */
    var history: List<SavedResult> by mutableStateOf(store.load())
        private set

    var query: Query? by mutableStateOf(null)
        private set

    var result by mutableStateOf("")
        private set
    var error by mutableStateOf("")
        private set
    var running by mutableStateOf(false)
        private set
    private var job: Job? = null

    fun open(tool: Tool) {
        // Reopening the tool already shown keeps its input and result.
        if (query?.tool == tool) return
        change(Query(tool, ""))
    }

    /**
     * stop(false) cancels the previous job without setting the cancelled message, which the error
     * reset would clear anyway.
     */
    fun change(next: Query?) { stop(false); query = next; error = ""; result = "" }
    /**
     * The result is assigned after change, because change blanks it.
     */
    fun restore(saved: SavedResult) { change(saved.query); result = saved.result }

    fun stop(showMessage: Boolean = true) {
        job?.cancel(); job = null; running = false
        if (showMessage) error = getApplication<Application>().getString(R.string.cancelled)
    }

    fun run() {
        val current = query ?: return
        // Only one job runs at a time; a second call while running is ignored.
        if (running) return
        val context = getApplication<Application>()
        running = true
        result = ""
        error = ""
        job = viewModelScope.launch {
            try {
                val text = AndroidAnalytics.events.measure(current.tool) {
                    // 18-second ceiling on every tool, network or not.
                    withTimeout(18_000) { engine.run(current) }
                }
                // A 20,000-character text becomes its first 16,380 characters plus a newline and
                // an ellipsis, 16,382 in all.
                val shown = if (text.length > 16_384) text.take(16_380) + "\n…" else text
                result = shown
                record(current, shown)
            } catch (expired: TimeoutCancellationException) {
                error = context.getString(R.string.timeout)
            } catch (caught: CancellationException) {
                // Rethrowing skips the running reset below; stop has already cleared it.
                throw caught // cancellation is not a failure worth reporting
            } catch (failure: InputError) {
                // InputError carries a string resource id.
                error = context.getString(failure.resource)
            } catch (timedOut: InterruptedIOException) {
                error = context.getString(R.string.timeout)
            } catch (ssl: SSLException) {
                error = context.getString(R.string.tls_error, ssl.localizedMessage ?: "")
            } catch (bad: JSONException) {
                error = context.getString(R.string.invalid_response)
            } catch (failure: Exception) {
                error = context.getString(R.string.network_error, failure.localizedMessage ?: failure.javaClass.simpleName)
            }
            // Reached after success or any handled failure.
            running = false
        }
    }

    /**
     * Persists a finished result at the top of the history, keeping at most 30
     * entries. Blank results are skipped; the on-screen result is left alone.
     */
    fun record(request: Query, text: String) {
        if (text.isBlank()) return
        val entry = SavedResult(UUID.randomUUID().toString(), System.currentTimeMillis(), request, text.take(16_384))
        // Newest first; when a 31st entry is added, the oldest is dropped.
        history = (listOf(entry) + history).take(30)
        store.save(history)
    }

    fun clearHistory() { history = emptyList(); store.save(history) }
}
