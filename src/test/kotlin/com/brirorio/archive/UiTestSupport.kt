/*
 * Provides shared helpers for the Robolectric UI tests: launching MainActivity, reading and
 * tapping file rows by their shown label, and reaching the newest dialog. Others wait for
 * background work to finish and answer system pickers with Uris. The helpers that act idle the
 * main looper afterwards, so callbacks queued by the action have run before the test asserts.
 */
package com.brirorio.archive

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * setup() runs the activity through creation, start and resume before it is returned.
 */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun MainActivity.rows(): List<String> {
    val list = findViewById<ListView>(R.id.file_list)
    // Adapter items are the row labels as strings, for example "a/" for a folder.
    return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
}

fun MainActivity.tapRow(label: String) {
    val list = findViewById<ListView>(R.id.file_list)
    // A missing label fails with a message listing the current rows, not with an index of -1.
    list.performItemClick(null, rows().indexOf(label).also { check(it >= 0) { "$label not in ${rows()}" } }, 0L)
}

/**
 * The cast fails if the last dialog shown is not an AlertDialog.
 */
fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Picks the entry of the shown list dialog whose label starts with the given text. */
fun chooseInDialog(label: String) {
    val list = latestDialog().listView
    // first throws if no entry starts with the text.
    val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
    list.performItemClick(null, index, 0L)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the worker finish and its results reach the main thread. */
fun MainActivity.awaitWork() {
    val overlay = findViewById<View>(R.id.progress_overlay)
    // Up to 1000 rounds of idling plus 10 ms sleeps, about 10 seconds of sleeping. It returns as
    // soon as the overlay is GONE and fails after that.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (overlay.visibility == View.GONE) return
        Thread.sleep(10)
    }
    error("Work did not finish")
}

fun MainActivity.status(): String = findViewById<TextView>(R.id.status_text).text.toString()

/** Answers the system picker that the activity started last with the given Uri(s). */
fun MainActivity.answerPicker(vararg uris: Uri) {
    val started = shadowOf(this).nextStartedActivityForResult
    val result = Intent()
    // One Uri goes in data. Several go in clip data, built on the first with each further one
    // added as an item.
    if (uris.size == 1) result.data = uris[0] else result.clipData = android.content.ClipData.newRawUri("", uris[0]).apply {
        uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) }
    }
    // The result is delivered for the intent that was started, so it reaches the activity's
    // matching result handler.
    shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, result)
    shadowOf(Looper.getMainLooper()).idle()
}
