// Stand-in for CameraX's camera-view PreviewView (androidx.camera.view), which no registry here
// serves: only the members that TongueCameraActivity calls. It renders no camera frames.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Never supplies a surface, unlike CameraX's PreviewView.
     */
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
