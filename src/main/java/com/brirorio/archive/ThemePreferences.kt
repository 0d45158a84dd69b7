/*
 * Stores the chosen light, dark or system theme in private preferences and pushes it to
 * AppCompat's default night mode. applySavedMode re-applies the stored choice, and showChooser
 * saves and applies a pick through setMode.
 */
package com.brirorio.archive

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate

object ThemePreferences {

    enum class Mode(val nightMode: Int, val labelRes: Int) {
        SYSTEM(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, R.string.theme_system),
        LIGHT(AppCompatDelegate.MODE_NIGHT_NO, R.string.theme_light),
        DARK(AppCompatDelegate.MODE_NIGHT_YES, R.string.theme_dark)
    }

    private const val PREFERENCES_NAME = "appearance"
    private const val KEY_MODE = "theme_mode"

    fun currentMode(context: Context): Mode {
        val saved = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null)
        // An unset key or a stored name matching no entry falls back to SYSTEM.
        return Mode.entries.firstOrNull { it.name == saved } ?: Mode.SYSTEM
    }

    fun applySavedMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(currentMode(context).nightMode)
    }

    fun setMode(context: Context, mode: Mode) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode.name)
            .apply()
        // apply() writes asynchronously, so the night mode is set directly from the argument.
        AppCompatDelegate.setDefaultNightMode(mode.nightMode)
    }

    fun showChooser(context: Context) {
        val modes = Mode.entries
        val labels = modes.map { it.labelRes }.map { context.getString(it) }
        AlertDialog.Builder(context)
            .setTitle(R.string.appearance)
            .setSingleChoiceItems(labels.toTypedArray(), currentMode(context).ordinal) { dialog, which ->
                dialog.dismiss()
                // The dialog is dismissed before the night-mode change, which may recreate the
                // activity.
                setMode(context, modes[which])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun isDark(context: Context): Boolean {
        // This reads the resolved configuration, not the saved preference, so SYSTEM reports what
        // the device uses.
        val nightModeFlags = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES
    }
}
