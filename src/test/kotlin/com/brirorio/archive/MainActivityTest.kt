package com.brirorio.archive

import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val root: File get() = Environment.getExternalStorageDirectory()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun rows(activity: MainActivity): List<String> {
        val list = activity.findViewById<ListView>(R.id.file_list)
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    }

    @Test
    fun startListsDirectoriesFirstAndSortChangesOrder() {
        File(root, "a").mkdir()
        File(root, "b.zip").apply { writeBytes(ByteArray(10)); setLastModified(2_000_000L) }
        File(root, "c.txt").apply { writeBytes(ByteArray(100)); setLastModified(1_000_000L) }
        val activity = launch()
        assertEquals(listOf("a/", "b.zip", "c.txt"), rows(activity))
        assertTrue(activity.findViewById<TextView>(R.id.formats_row).text.contains("tar.gz"))
        val sort = activity.findViewById<View>(R.id.button_sort)
        sort.performClick()
        assertEquals(listOf("a/", "c.txt", "b.zip"), rows(activity))
        sort.performClick()
        assertEquals(listOf("a/", "b.zip", "c.txt"), rows(activity))
        shadowOf(Looper.getMainLooper()).idle()
    }
}
