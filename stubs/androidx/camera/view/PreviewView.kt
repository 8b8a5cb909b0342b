// Stand-in for CameraX's PreviewView (androidx.camera:camera-view is not served): the host has no
// camera picture to show, so the view turns a plain dark grey while a camera feeds it.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.CameraInfo
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    fun createSurfaceProvider(cameraInfo: CameraInfo?) = Preview.SurfaceProvider {
        post { setBackgroundColor(Color.DKGRAY) }
    }
}
