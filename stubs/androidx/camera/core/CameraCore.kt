// Stand-in for CameraX's camera-core (androidx.camera.core), which no registry here serves: only the
// members that TongueCameraActivity calls. The camera is a device, simulated by the stand-in
// ProcessCameraProvider; the picture its sensor sees is the image file that the system property
// camera.scene names.
package androidx.camera.core

import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class CameraSelector private constructor(val lensFacing: Int) {

    class Builder {
        private var lensFacing = LENS_FACING_BACK

        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

/** An opened camera. The simulated device has neither a flash unit nor a torch. */
class Camera {
    val cameraControl = CameraControl()
    val cameraInfo = CameraInfo()
}

class CameraControl {
    /**
     * Ignores the argument and returns nothing, unlike CameraX, which switches the torch and
     * returns a ListenableFuture.
     */
    fun enableTorch(torch: Boolean) {}
}

class CameraInfo {
    /**
     * Always false, unlike CameraX, which reports whether the device has a flash.
     */
    fun hasFlashUnit() = false
}

abstract class UseCase {
    /** The camera this use case is bound to, null while it is unbound. */
    internal var camera: Camera? = null
}

/** The preview use case. Rendering frames is not simulated. */
class Preview private constructor() : UseCase() {

    interface SurfaceProvider

    class Builder {
        fun build() = Preview()
    }

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider) {}
}

class ImageCapture private constructor() : UseCase() {

    class Builder {
        /** The simulated sensor gives the scene's picture in any mode. */
        fun setCaptureMode(captureMode: Int) = this

        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    /** Writes the scene's picture to the output file, then reports on [executor]. */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        try {
            if (camera == null) throw IllegalStateException("Not bound to a valid Camera")
            val scene = System.getProperty("camera.scene") ?: throw IOException("camera.scene is not set")
            File(scene).copyTo(outputFileOptions.file, overwrite = true)
            executor.execute { callback.onImageSaved(OutputFileResults()) }
        } catch (e: Exception) {
            val exception = ImageCaptureException(e.message ?: e.toString(), e)
            executor.execute { callback.onError(exception) }
        }
    }

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
    }
}

/**
 * Carries no error code, unlike CameraX's ImageCaptureException, which exposes imageCaptureError.
 */
class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)
