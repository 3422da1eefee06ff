/*
 * Shows a diagnostic result in a card and lets the user copy, share, or save it as a report file.
 * The composable keeps the chosen format and the encoded report text as saveable state. The
 * document-creation launcher is built with the MIME type of the current format and writes that
 * pending text once the user picks a destination. encodeReport turns a label and value into TXT,
 * CSV or JSON, and csv quotes each CSV field.
 */
package com.ralrero.telcoaio.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Providers supply a callback taking two strings; without a provider the default lambda ignores
 * both arguments.
 */
val LocalRecordDiagnostic = staticCompositionLocalOf<(String, String) -> Unit> { { _, _ -> } }

@Composable fun DiagnosticOutput(label: String, value: String) {
    // Format and pending are saveable so they survive activity recreation while the system file
    // picker is in front.
    val context = LocalContext.current; val scope = rememberCoroutineScope(); var format by rememberSaveable { mutableStateOf("TXT") }; var pending by rememberSaveable { mutableStateOf("") }
    // Pending is copied and cleared before the uri check, so a cancelled picker also discards it.
    // The write runs on IO in "wt" mode, which truncates an existing file; a null stream or any
    // exception makes saved false and shows save_error.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(when (format) { "CSV" -> "text/csv"; "JSON" -> "application/json"; else -> "text/plain" })) { uri -> val text = pending; pending = ""; if (uri != null) scope.launch { val saved = withContext(Dispatchers.IO) { runCatching { requireNotNull(context.contentResolver.openOutputStream(uri, "wt")).bufferedWriter().use { it.write(text) } }.isSuccess }; Toast.makeText(context, if (saved) R.string.saved_file else R.string.save_error, Toast.LENGTH_SHORT).show() } }
    // Below API 33 the app shows its own copied toast, since newer Android shows a system
    // clipboard confirmation; sharing always sends the TXT encoding whatever format is selected.
    Card(Modifier.fillMaxWidth()) { Column(Modifier.fillMaxWidth().padding(14.dp)) { Text(stringResource(R.string.result), color = MaterialTheme.colorScheme.primary); SelectionContainer { Text(value, Modifier.testTag("result"), fontFamily = FontFamily.Monospace) }; Row { TextButton({ context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, value)); if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show() }) { Text(stringResource(R.string.copy)) }; TextButton({ context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, encodeReport("TXT", label, value)), context.getString(R.string.share))) }) { Text(stringResource(R.string.share)) } }
        // Pending must be set before launch because the result callback reads it; the name becomes
        // TelcoAIO-<millis>.csv for CSV.
        Row { Choice(stringResource(R.string.report), format, listOf("TXT", "CSV", "JSON"), true) { format = it }; TextButton({ pending = encodeReport(format, label, value); launcher.launch("TelcoAIO-${System.currentTimeMillis()}.${format.lowercase()}") }) { Text(stringResource(R.string.save_report)) } } } }
}

/**
 * TXT drops blank parts, so an empty label yields just the value; JSON is indented by two spaces;
 * any unknown format falls back to TXT.
 */
internal fun encodeReport(format: String, label: String, value: String): String = when (format) {
    "JSON" -> JSONObject().put("target", label).put("result", value).toString(2)
    "CSV" -> "target,result\r\n${csv(label)},${csv(value)}\r\n"
    else -> listOf(label, value).filter { it.isNotBlank() }.joinToString("\n\n")
}

/**
 * Every field is wrapped in quotes and inner quotes are doubled, so a"b becomes "a""b", keeping
 * commas and line breaks inside one field.
 */
private fun csv(field: String) = "\"${field.replace("\"", "\"\"")}\""
