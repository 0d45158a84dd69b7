/*
 * Shows the custom split-size field only when the format from formatSpinner supports splitting on
 * create and the chosen split choice is custom. Otherwise the field is hidden.
 */
package com.brirorio.archive

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner

internal class SplitVisibilityListener(
    private val splitCustomEdit: EditText,
    private val splitChoices: List<MainActivity.SplitChoice>,
    private val formatSpinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        splitCustomEdit.visibility =
            if (ArchiveManager.supportsSplitOnCreate(selectedFormat(formatSpinner)) &&
                splitChoices.getOrNull(position)?.custom == true
            ) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
