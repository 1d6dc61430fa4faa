/*
 * Robolectric tests of TongueCameraActivity that set up the simulated device through system
 * properties. camera.lenses and camera.failing choose which lenses exist and which fail to bind,
 * and camera.scene names the image a capture copies. Each test launches through setup(), with or
 * without camera permission, taps views and idles the main looper. It then reads the result code
 * and intent, the latest toast and isFinishing.
 */
package com.obtafen.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import androidx.camera.core.CameraSelector
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TongueCameraActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun resetDevice() {
        // System properties outlive the activity, so a failing lens or scene would leak into later
        // tests without this.
        listOf("camera.lenses", "camera.failing", "camera.scene").forEach { System.clearProperty(it) }
    }

    /**
     * Granting before building means onCreate through onResume, all run by setup(), already find
     * the permission held.
     */
    private fun launch(grantCamera: Boolean = true): TongueCameraActivity {
        if (grantCamera) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        }
        return Robolectric.buildActivity(TongueCameraActivity::class.java).setup().get()
    }

    /**
     * Runs work queued on the main looper, so capture callbacks finish before assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes a blank JPEG; only its size matters, since tests check crop dimensions, not pixels.
     */
    private fun scene(width: Int, height: Int, name: String = "scene.jpg"): File {
        val file = folder.newFile(name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    @Test
    fun opensFullScreenWithPreviewOverlayAndButtonOnFrontLens() {
        val activity = launch()

        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(activity.previewView.isShown && activity.overlayView.isShown && activity.captureButton.isShown)
        assertNotNull(activity.camera)
        assertEquals(CameraSelector.LENS_FACING_FRONT, activity.lensFacing)
    }

    @Test
    fun asksForCameraPermissionThenStartsOrClosesOnTheAnswer() {
        val activity = launch(grantCamera = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        assertNull(activity.camera)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertNotNull(activity.camera)

        // Both an explicit denial and an empty grant array, as from an interrupted request, count
        // as refusal.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            val refused = launch(grantCamera = false)
            refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer)
            assertEquals("相机权限被拒绝", ShadowToast.getTextOfLatestToast())
            assertTrue(refused.isFinishing)
        }
    }

    @Test
    fun usesBackLensWhenDeviceHasNoFrontLens() {
        System.setProperty("camera.lenses", "back")
        val activity = launch()

        assertNotNull(activity.camera)
        assertEquals(CameraSelector.LENS_FACING_BACK, activity.lensFacing)
    }

    @Test
    fun closesWhenDeviceHasNoCamera() {
        // An empty list splits into one empty name, which matches neither front nor back.
        System.setProperty("camera.lenses", "")
        val activity = launch()

        assertEquals("设备上没有可用的相机", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun triesTheOtherLensOnceWhenBindingFails() {
        // The front bind throws, the error is toasted and the back lens is bound instead, leaving
        // the screen open.
        System.setProperty("camera.failing", "front")
        val activity = launch()

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无法打开摄像头: "))
        assertNotNull(activity.camera)
        assertEquals(CameraSelector.LENS_FACING_BACK, activity.lensFacing)
        assertFalse(activity.isFinishing)

        // Now the retry on the back lens throws too; there is no third attempt, so the screen
        // closes.
        System.setProperty("camera.failing", "front,back")
        val failed = launch()

        assertEquals("无法打开任何摄像头，请检查设备", ShadowToast.getTextOfLatestToast())
        assertTrue(failed.isFinishing)
    }

    @Test
    fun capturesCropsAndReturnsTheViewfinderSquare() {
        // The preview is Robolectric's 320x470 screen and the 1280x940 photo is scaled by 0.5 to
        // fill it, so the 85% square of 272 preview pixels is 544 photo pixels wide.
        assertEquals(320 to 470, launch().previewView.let { it.width to it.height })
        // Filling takes the larger ratio: width gives 320/1280 = 0.25, height 470/940 = 0.5, so
        // 0.5 wins and the photo's sides overflow.
        System.setProperty("camera.scene", scene(1280, 940).path)
        val activity = launch()

        activity.captureButton.performClick()
        assertFalse(activity.captureButton.isEnabled)
        idle()

        val result = shadowOf(activity).resultIntent
        val uri = result.data!!
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The URI comes from the com.obtafen.fileprovider authority under its images path,
        // readable by the caller.
        assertTrue(uri.toString().startsWith("content://com.obtafen.fileprovider/images/"))
        assertTrue(result.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val photo = activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
        assertEquals(544 to 544, photo.width to photo.height)
        // The full-size tongue_photo_ capture in the cache must be deleted once the cropped copy
        // is saved.
        assertTrue(activity.cacheDir.listFiles { file -> file.isFile && file.name.startsWith("tongue_photo_") }!!.isEmpty())
        assertTrue(activity.isFinishing)

        // A portrait shot stored sideways with an orientation tag is turned upright before the
        // crop: 940x1280 is scaled by 470/1280 to fill the preview, so the square is 740 pixels.
        val sideways = scene(1280, 940, "sideways.jpg")
        // EXIF value 6 is a quarter turn clockwise. Width would scale by 320/940 ≈ 0.34, less than
        // 470/1280 ≈ 0.37, so height decides.
        ExifInterface(sideways.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        System.setProperty("camera.scene", sideways.path)
        val portrait = launch()
        portrait.captureButton.performClick()
        idle()
        val upright = portrait.contentResolver.openInputStream(shadowOf(portrait).resultIntent.data!!).use { BitmapFactory.decodeStream(it) }
        assertEquals(740 to 740, upright.width to upright.height)
    }

    @Test
    fun ignoresTapsUntilTheCameraIsBound() {
        // Without permission the camera is never bound, so the tap leaves the button enabled and
        // the screen open.
        val activity = launch(grantCamera = false)

        activity.captureButton.performClick()
        idle()
        assertTrue(activity.captureButton.isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun reportsCaptureAndProcessingErrors() {
        // A missing scene makes the stub's copy throw, so capture reports onError, and the screen
        // stays open with the button re-enabled.
        System.setProperty("camera.scene", File(folder.root, "missing.jpg").path)
        val activity = launch()
        activity.captureButton.performClick()
        idle()

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("照片拍摄失败: "))
        assertTrue(activity.captureButton.isEnabled)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertFalse(activity.isFinishing)

        // A non-image copies fine but cannot be decoded, which ends the screen with
        // RESULT_CANCELED instead of allowing a retry.
        System.setProperty("camera.scene", folder.newFile("broken.jpg").apply { writeText("not a picture") }.path)
        activity.captureButton.performClick()
        idle()

        assertEquals("照片处理失败", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsWhenTheCroppedPhotoCannotBeSaved() {
        System.setProperty("camera.scene", scene(320, 470).path)
        val activity = launch()
        // A plain file named images occupies the cropped photo's folder path, so saving into it
        // fails.
        File(activity.cacheDir, "images").apply { deleteRecursively(); writeText("not a folder") }

        activity.captureButton.performClick()
        idle()

        assertEquals("照片保存失败", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapOnTheViewfinderCancels() {
        val activity = launch()

        activity.overlayView.performClick()

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
