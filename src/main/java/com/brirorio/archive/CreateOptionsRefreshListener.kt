/*
 * On any item selection, re-runs the encryption, split and compression UI updates in that order.
 * It uses views captured at construction and passes formatSpinner to each update instead of the
 * selected position. currentEncryptionChoices is a mutable holder, not a plain list, so the list
 * it holds can change between selections. Clearing the selection does nothing.
 */
package com.brirorio.archive

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CreateOptionsRefreshListener(
    private val currentEncryptionChoices: Ref.ObjectRef<List<MainActivity.EncryptionChoice>>,
    private val encryptionSection: LinearLayout,
    private val passwordEdit: EditText,
    private val encryptionSpinner: Spinner,
    private val activity: MainActivity,
    private val formatSpinner: Spinner,
    private val splitLabel: TextView,
    private val splitSpinner: Spinner,
    private val splitCustomEdit: EditText,
    private val splitChoices: List<MainActivity.SplitChoice>,
    private val levelText: TextView,
    private val seek: SeekBar
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        updateEncryptionUi(
            currentEncryptionChoices,
            encryptionSection,
            passwordEdit,
            encryptionSpinner,
            activity,
            formatSpinner
        )
        updateSplitUi(splitLabel, splitSpinner, splitCustomEdit, splitChoices, formatSpinner)
        updateCompressionUi(levelText, seek, formatSpinner)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
