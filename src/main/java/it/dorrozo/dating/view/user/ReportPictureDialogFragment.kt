/*
 * Shows a user's public pictures in a grid dialog, lets one be picked and queues a background
 * report of it. A tap on a cell clears the previous tint, tints the tapped cell and records its
 * photo, and the selectedView observer keeps the report button enabled only while a cell is
 * tinted. Submitting needs both the tinted view and the recorded photo. It then enqueues a
 * one-shot work request, tells the parent fragment and closes the dialog.
 */
package it.dorrozo.dating.view.user

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.selneria.app.R
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.model.UserInfo
import it.dorrozo.dating.model.wm.ReportPictureWork
import it.dorrozo.dating.view.PhotoAdapter
import it.dorrozo.dating.view.custom.GridSpacingDecoration
import it.dorrozo.dating.viewmodel.HomeViewModel
import kotlinx.android.synthetic.main.fragment_report_picture.*
import org.jetbrains.anko.dip
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import kotlin.properties.Delegates

class ReportPictureDialogFragment : DialogFragment(), KoinComponent {

    companion object {
        /**
         * Puts the user info under "info", which photos later reads back.
         */
        fun launch(fragmentManager: FragmentManager, userInfo: UserInfo) {
            ReportPictureDialogFragment()
                    .apply {
                        arguments = bundleOf("info" to userInfo)
                        show(fragmentManager, null)
                    }
        }
    }

    private val workManager: WorkManager by inject()

    private val homeViewModel: HomeViewModel by viewModel()

    private val mediaLoader: ImageLoader by inject { parametersOf(viewLifecycleOwner) }

    /**
     * Read only on first access, in onViewCreated; a missing "info" argument throws there.
     */
    private val photos: List<Photo>
            by lazy { requireArguments().getParcelable<UserInfo>("info")!!.publicPics }

    /**
     * Half-transparent red (alpha 128 of 255) laid over the chosen cell.
     */
    private val highlightDrawable = ColorDrawable(Color.RED)
            .apply {
                alpha = 128
            }

    // The photo of the selected picture, taken at the tap: a recycled view may show another one.
    private var selectedPhoto: Photo? = null

    // The report button is only enabled while a picture is selected
    private var selectedView by Delegates.observable<View?>(null) { _, _, newValue ->
        btnReport?.isEnabled = (newValue != null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_picture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = PhotoAdapter(mediaLoader, homeViewModel)
        // The cast assumes the layout gives the list a GridLayoutManager, whose span count lets
        // the decoration space the columns by 4 dp.
        pictureRecyclerView.addItemDecoration(GridSpacingDecoration(view.context.dip(4), (pictureRecyclerView.layoutManager as GridLayoutManager).spanCount))
        pictureRecyclerView.adapter = adapter

        adapter.submitList(photos)

        adapter.setOnPhotoClick(fun(v: View, _: ImageView) {
            // Clearing first keeps at most one cell tinted; highlightView then sets selectedView
            // to the new cell.
            selectedView?.let { highlightView(it, false) }
            highlightView(v, true)
            selectedPhoto = adapter.getPhoto(v, pictureRecyclerView)
        })

        btnReport.setOnClickListener { submitReport() }
    }

    /**
     * Widens the dialog to the full screen width, with height following the content, each time it
     * starts.
     */
    override fun onStart() {
        super.onStart()
        //override any attributes
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun submitReport() {
        selectedView?.let {
            val photo = selectedPhoto ?: return

            val request = OneTimeWorkRequest.Builder(ReportPictureWork::class.java)
                    .setInputData(ReportPictureWork.createInputData(photo))
                    .build()
            workManager.enqueue(request)

            // Tells the parent, under request code 55, that a report was queued; nothing waits for
            // the work to finish.
            parentFragment?.onActivityResult(55, Activity.RESULT_OK, null)
            dismiss()
        }
    }

    private fun highlightView(view: View, checked: Boolean) {
        // Only a FrameLayout can take the tint; after a tap on any other view, selectedView stays
        // null and the button stays disabled.
        if (view is FrameLayout) {
            if (checked) {
                view.foreground = highlightDrawable
                view.foregroundGravity = Gravity.FILL
                selectedView = view
            } else {
                view.foreground = null
                selectedView = null
            }
        }
    }

    override fun onDestroyView() {
        // Drops the reference to a view being torn down; the observer's ?. skips the button if it
        // is already gone.
        selectedView = null
        super.onDestroyView()
    }

}
