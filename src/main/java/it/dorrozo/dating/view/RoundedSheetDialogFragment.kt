/*
 * Base class for bottom sheet dialogs that open fully expanded, with a rounded background on a
 * transparent theme. The style is set in onCreate, before onCreateDialog builds the dialog. A show
 * listener then expands the sheet, and onViewCreated paints the background on the content view. A
 * subclass that overrides onViewCreated must call super to keep the background.
 */
package it.dorrozo.dating.view

import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selneria.app.R

open class RoundedSheetDialogFragment : BottomSheetDialogFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.background = resources.getDrawable(R.drawable.bottom_sheet_background, context?.theme)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.TransparentBottomSheetDialogTheme)
    }

    // Expands the sheet fully once the dialog is shown
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            // The content view's parent is the sheet container. BottomSheetBehavior.from throws
            // unless that container is a child of a CoordinatorLayout, so the check runs first.
            val bottomSheetInternal = view?.parent as? View
            if (bottomSheetInternal != null && bottomSheetInternal.parent is CoordinatorLayout) {
                BottomSheetBehavior.from(bottomSheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return dialog
    }
}
