/*
 * Shows photos as a thumbnail grid without diffing: submitList swaps the whole list and rebinds
 * everything. Each bind either picks a locked drawable or loads the thumbnail, asks the optional
 * MarkerProvider for an overlay, and routes taps to the single listener given to setOnPhotoClick.
 * transformation and markerProvider are read at bind time, so callers change them and then call
 * refresh().
 */
package it.dorrozo.dating.view

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.selneria.app.R
import com.squareup.picasso3.Transformation
import it.dorrozo.dating.media.ImageLoader
import it.dorrozo.dating.model.Photo
import it.dorrozo.dating.viewmodel.HomeViewModel

/** Tells which marker, if any, a photo of the grid wears. */
interface MarkerProvider {
    /**
     * Null means no marker; the marker view is then cleared.
     */
    fun getMarker(photo: Photo): Drawable?
}

/**
 * A grid of photo thumbnails. Locked photos (status -1) show the locked picture for the viewer's
 * gender; [transformation] applies to the loaded ones.
 */
class PhotoAdapter(
    private val imageLoader: ImageLoader,
    private val homeViewModel: HomeViewModel
) : RecyclerView.Adapter<PhotoAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var photos: List<Photo> = emptyList()
    private var onPhotoClick: ((View, ImageView) -> Unit)? = null
    var transformation: Transformation? = null
    var markerProvider: MarkerProvider? = null

    fun submitList(list: List<Photo>?) {
        // A null list shows an empty grid.
        photos = list.orEmpty()
        notifyDataSetChanged()
    }

    /** Binds every photo again (markers may have changed). */
    fun refresh() = notifyDataSetChanged()

    /** [listener] gets the tapped item and its picture. */
    fun setOnPhotoClick(listener: (View, ImageView) -> Unit) {
        onPhotoClick = listener
    }

    /** The photo of [view], an item of [recyclerView]. */
    fun getPhoto(view: View, recyclerView: RecyclerView): Photo? = photos.getOrNull(recyclerView.getChildAdapterPosition(view))

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val photo = photos[position]
        val image = holder.itemView.findViewById<ImageView>(R.id.ivPhoto)
        // The name is unique per photo id, so a shared-element transition can match this exact
        // image.
        image.transitionName = "photo_${photo.id}"
        if (photo.status == -1) {
            // Gender 2 gets the _f locked drawable and any other value the _m one. No thumbnail is
            // requested for these photos.
            image.setImageResource(if (homeViewModel.gender == 2) R.drawable.ic_photo_locked_f else R.drawable.ic_photo_locked_m)
        } else {
            // Qualified because inside the block a bare transformation is the request's own
            // property. This copies the adapter's current value, null included.
            imageLoader.load(photo.thumb, image) { transformation = this@PhotoAdapter.transformation }
        }
        holder.itemView.findViewById<ImageView>(R.id.ivPhotoMarker).setImageDrawable(markerProvider?.getMarker(photo))
        // Passes the clicked item and its ImageView to the listener; with no listener set, a tap
        // does nothing.
        holder.itemView.setOnClickListener { onPhotoClick?.invoke(it, image) }
    }

    companion object {
        /**
         * Null when the RecyclerView has no adapter or has an adapter of another kind.
         */
        fun from(recyclerView: RecyclerView) = recyclerView.adapter as? PhotoAdapter
    }
}
