/*
 * Answers MediaStore URIs under Robolectric from an in-memory table. insert hands out ids 1, 2, 3
 * and so on and remembers a display name for each; openFile opens the file of that name in the
 * cache's media folder; query returns that name as a one-row cursor. installWithCamera registers
 * the provider under MediaStore's authority, marks external storage as mounted and grants the
 * camera permission. It has to run before the camera screen starts.
 */
package it.dorrozo.dating.signup

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The device's media store, as the host lends it to the camera: rows with a name, kept as files. */
class MediaStoreProvider : ContentProvider() {
    private val names = mutableMapOf<Long, String>()
    /**
     * This is lazy because context is null until the provider has been attached.
     */
    private val dir by lazy { File(context!!.cacheDir, "media").apply { mkdirs() } }

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Ids count up from the map's size plus 1. delete removes nothing, so an id is never
        // handed out twice.
        val id = names.size + 1L
        // Without a DISPLAY_NAME the row is named after its id, for example "3.jpg"; two rows with
        // the same name share one file.
        names[id] = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "$id.jpg"
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, names.getValue(ContentUris.parseId(uri))), ParcelFileDescriptor.parseMode(mode))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[ContentUris.parseId(uri)])) }

    override fun getType(uri: Uri) = "image/jpeg"
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /** The host's part of taking a picture: a device with a media store and a granted camera. */
        fun installWithCamera(app: Application) {
            Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        }
    }
}
