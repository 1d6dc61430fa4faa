// Stand-in for CameraX's camera-lifecycle (androidx.camera.lifecycle), which no registry here serves,
// and for the camera device behind it: only the members that TongueCameraActivity calls. System
// properties set the device: camera.lenses lists the lenses it has ("front,back" by default), and
// camera.failing lists the lenses that fail to bind (none by default).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {

    private val boundUseCases = mutableListOf<UseCase>()

    fun hasCamera(cameraSelector: CameraSelector) =
        lensName(cameraSelector) in System.getProperty("camera.lenses", "front,back").split(",")

    fun unbindAll() {
        boundUseCases.forEach { it.camera = null }
        boundUseCases.clear()
    }

    /**
     * lifecycleOwner is ignored, whereas CameraX opens and closes the camera with that owner's
     * lifecycle.
     */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase?
    ): Camera {
        val lens = lensName(cameraSelector)
        require(hasCamera(cameraSelector)) { "No available camera can be found: $lens" }
        check(lens !in System.getProperty("camera.failing", "").split(",")) { "The $lens camera failed to open" }
        val camera = Camera()
        useCases.filterNotNull().forEach {
            it.camera = camera
            boundUseCases += it
        }
        return camera
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /**
         * Resolved at once, unlike CameraX, which completes it after camera initialisation.
         */
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }

        private fun lensName(cameraSelector: CameraSelector) =
            if (cameraSelector.lensFacing == CameraSelector.LENS_FACING_FRONT) "front" else "back"
    }
}
