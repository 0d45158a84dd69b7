/*
 * Refreshes the compression level label on every progress change, whether made by the user or in
 * code, by calling updateLevelText with the views it was built with. Touch start and stop are
 * ignored.
 */
package com.brirorio.archive

import android.widget.SeekBar
import android.widget.TextView

internal class CompressionLevelListener(
    private val levelText: TextView,
    private val activity: MainActivity,
    private val seek: SeekBar
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        updateLevelText(levelText, activity, seek)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
