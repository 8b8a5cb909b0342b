// Stand-in for the synthetic view properties of layout activity_camera (kotlin-android-extensions).
@file:Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")

package kotlinx.android.synthetic.main.activity_camera

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.Group
import com.selneria.app.R
import kotlinx.android.synthetic.SyntheticViews

/**
 * Each read calls findViewById again, where the plugin's property used the activity's view cache.
 */
val Activity.cameraToolbar get() = SyntheticViews.find<Toolbar>(this, R.id.cameraToolbar)
val Activity.cameraView get() = SyntheticViews.find<PreviewView>(this, R.id.cameraView)
val Activity.ivCameraFacing get() = SyntheticViews.find<ImageView>(this, R.id.ivCameraFacing)
val Activity.ivFlash get() = SyntheticViews.find<ImageView>(this, R.id.ivFlash)
val Activity.ivShutter get() = SyntheticViews.find<ImageView>(this, R.id.ivShutter)
val Activity.btnPermSettings get() = SyntheticViews.find<Button>(this, R.id.btnPermSettings)
val Activity.groupNoPermissions get() = SyntheticViews.find<Group>(this, R.id.groupNoPermissions)
