package com.brirorio.archive

import android.os.Environment
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Not a test (surefire's default includes skip it): starts the app in Robolectric on a copy of the
 * folder given as -Dfolder=... and prints what the screen shows, in each order of button_sort.
 * mvn test -Dtest=StartExample -Dfolder=/some/folder
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun show() {
        val folder = File(System.getProperty("folder") ?: error("Name a folder with -Dfolder=..."))
        val storage = Environment.getExternalStorageDirectory()
        folder.copyRecursively(storage, overwrite = true)
        folder.walkBottomUp().forEach { File(storage, it.relativeTo(folder).path).setLastModified(it.lastModified()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sort = activity.findViewById<Button>(R.id.button_sort)
        val list = activity.findViewById<ListView>(R.id.file_list)
        println("current_path: " + activity.findViewById<TextView>(R.id.current_path).text)
        repeat(3) {
            println(sort.text)
            (0 until list.adapter.count).forEach { println("  " + list.adapter.getItem(it)) }
            sort.performClick()
        }
        println("formats_row: " + activity.findViewById<TextView>(R.id.formats_row).text)
    }
}
