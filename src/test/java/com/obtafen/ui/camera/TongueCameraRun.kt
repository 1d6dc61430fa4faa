/*
 * Launches TongueCameraActivity the way a caller would, with camera permission granted, and taps
 * capture once. It then prints the outcome instead of asserting it, so a chosen scene's crop can
 * be inspected.
 */
package com.obtafen.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the screen as its caller would, on the photo that -Dcamera.scene names, taps the capture
 * button and prints what the caller gets back. Run it with README's command; the normal test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class TongueCameraRun {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(application, TongueCameraActivity::class.java)
        // setup() runs onCreate through onResume, so the camera is bound before the tap.
        val activity = Robolectric.buildActivity(TongueCameraActivity::class.java, intent).setup().get()
        activity.captureButton.performClick()
        // Without idling, the printout would come before the capture's result is handled.
        shadowOf(Looper.getMainLooper()).idle()

        val result = shadowOf(activity)
        println("result code: ${if (result.resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED"}")
        // Data exists only when a photo was returned. The preview size is printed beside it so the
        // square can be compared, e.g. 272 of 320 preview pixels.
        result.resultIntent?.data?.let { uri ->
            val photo = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            println("uri: $uri")
            println("image: ${photo.width}x${photo.height} (preview ${activity.previewView.width}x${activity.previewView.height})")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("screen: ${if (activity.isFinishing) "closed" else "still open"}")
    }
}
