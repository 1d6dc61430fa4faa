/*
 * Shows a full-screen CameraX preview, takes a JPEG when the button is pressed, and returns an
 * upright, cropped copy of it to the caller as a content Uri. onCreate wires up the views and
 * either starts the camera or asks for the CAMERA permission; a granted result comes back through
 * onRequestPermissionsResult into startCamera. startCamera picks a lens, binds preview and capture
 * use cases to this activity's lifecycle, and stores the ImageCapture that takePhoto later reads,
 * retrying once with the other lens if binding fails. takePhoto writes the raw file to the cache
 * and applies the EXIF rotation. It cuts out a centred square of the preview area with
 * cropBitmapToMatchPreview, writes it with saveBitmapToCache, and finishes with RESULT_OK, or with
 * RESULT_CANCELED when processing fails.
 */
package com.obtafen.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.obtafen.R
import com.obtafen.Toaster
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * 舌头拍摄Activity
 * 提供舌头拍摄界面，支持取景框显示和拍摄控制
 */
class TongueCameraActivity : AppCompatActivity() {

    /**
     * The three views are assigned in onCreate, and every other method reads them, so none of
     * those methods may run before setContentView and the findViewById calls.
     */
    lateinit var previewView: PreviewView
    lateinit var overlayView: TongueOverlayView
    lateinit var captureButton: ImageButton

    /**
     * Stays null until startCamera has built a capture use case, so a tap before the camera is
     * ready makes takePhoto return without doing anything.
     */
    var imageCapture: ImageCapture? = null
    /**
     * Created in onCreate and shut down in onDestroy.
     */
    lateinit var cameraExecutor: ExecutorService
    /**
     * Front lens is preferred; startCamera overwrites this when the chosen lens is missing or
     * fails to bind, and the new value is kept for later calls.
     */
    var lensFacing = CameraSelector.LENS_FACING_FRONT

    // 声明一个相机成员变量
    var camera: Camera? = null

    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    val CAMERA_PERMISSION_REQUEST_CODE = 101

    companion object {
        private const val TAG = "TongueCameraActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 全屏显示
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Comes after requestWindowFeature because Android requires window features to be
        // requested before content is added.
        setContentView(R.layout.activity_tongue_camera)

        // 初始化视图
        previewView = findViewById(R.id.preview_view)
        overlayView = findViewById(R.id.overlay_view)
        captureButton = findViewById(R.id.btn_capture)

        // 设置拍摄按钮监听器
        captureButton.setOnClickListener {
            takePhoto()
        }

        // 设置取景框点击事件（关闭取景框）
        overlayView.setOnClickListener {
            // Closing here never calls setResult, so the caller receives the default
            // RESULT_CANCELED with no data.
            finish()
        }

        // 初始化相机执行器
        cameraExecutor = Executors.newSingleThreadExecutor()

        // 启动相机（如果没有权限，会在权限检查中处理）
        if (checkCameraPermission()) {
            startCamera()
        } else {
            requestCameraPermission()
        }
    }

    /**
     * 检查相机权限
     */
    fun checkCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * 请求相机权限
     */
    fun requestCameraPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * 启动相机
     */
    fun startCamera(retryOtherLens: Boolean = true) {
        // The provider arrives as a future; the listener runs on the main executor, so the toasts,
        // view access and finish calls inside it happen on the UI thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                //相机已启动之后
                val cameraProvider = cameraProviderFuture.get()

                // 在开始检查前，先检查设备是否有相机
                if (!hasBackCamera() && !hasFrontCamera()) {
                    // Each has*Camera call fetches the provider again and logs, and an exception
                    // there counts as no camera, so both returning false ends the activity.
                    Toaster.show(this, "设备上没有可用的相机")
                    Log.e(TAG, "设备上没有可用的相机")
                    finish()
                    return@addListener
                }

                // 智能选择可用的镜头 - 优先使用用户指定的，但如果不可用则使用替代方案
                if (lensFacing == CameraSelector.LENS_FACING_FRONT && !hasFrontCamera()) {
                    // Only the currently chosen lens is checked. Because the previous check
                    // guarantees at least one lens exists, switching to the other lens always
                    // selects one that is present.
                    lensFacing = CameraSelector.LENS_FACING_BACK
                    Log.d(TAG, "前置相机不可用，切换到后置相机")
                } else if (lensFacing == CameraSelector.LENS_FACING_BACK && !hasBackCamera()) {
                    lensFacing = CameraSelector.LENS_FACING_FRONT
                    Log.d(TAG, "后置相机不可用，切换到前置相机")
                }

                val preview = Preview.Builder().build()
                    .also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }

                // A fresh capture use case is built on every call, so a retry replaces the one
                // from the failed attempt.
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .build()

                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()

                // Clearing earlier bindings first keeps a retry or repeated call from stacking use
                // cases on the provider.
                cameraProvider.unbindAll()

                try {
                    // 绑定相机到生命周期
                    camera = cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview,
                        imageCapture,
                    )

                    // 关闭闪光灯
                    camera?.cameraControl?.enableTorch(false)

                    // 检查相机参数
                    val cameraInfo = camera?.cameraInfo
                    // Flash support is only logged; the torch was already switched off above
                    // regardless.
                    if (cameraInfo?.hasFlashUnit() == true) {
                        Log.d(TAG, "相机支持闪光灯")
                    }

                    Log.d(TAG, "相机启动成功，使用的是 ${if (lensFacing == CameraSelector.LENS_FACING_BACK) "后置" else "前置"}相机")

                } catch (exc: Exception) {
                    // The first toast is shown even when a retry follows. The retry calls
                    // startCamera(false), so there is at most one extra attempt: if the front lens
                    // fails and a back lens exists, the back lens is tried once, and if that also
                    // fails, the code reaches the final toast and finish.
                    Log.e(TAG, "用例绑定失败: ${exc.message}", exc)
                    Toaster.show(this, "无法打开摄像头: ${exc.message}")

                    // 尝试切换镜头重新尝试一次
                    if (retryOtherLens && lensFacing == CameraSelector.LENS_FACING_FRONT && hasBackCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_BACK
                        Log.d(TAG, "尝试切换到后置相机")
                        startCamera(false)
                        return@addListener
                    } else if (retryOtherLens && lensFacing == CameraSelector.LENS_FACING_BACK && hasFrontCamera()) {
                        lensFacing = CameraSelector.LENS_FACING_FRONT
                        Log.d(TAG, "尝试切换到前置相机")
                        startCamera(false)
                        return@addListener
                    }

                    // 仍然无法打开相机，关闭Activity
                    Toaster.show(this, "无法打开任何摄像头，请检查设备")
                    finish()
                }

            } catch (exc: Exception) {
                // Covers failures outside binding, such as the provider future itself failing, and
                // always closes the activity.
                Log.e(TAG, "相机启动失败: ${exc.message}", exc)
                Toaster.show(this, "相机初始化失败: ${exc.message}")
                finish()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * 检查是否有后置相机
     */
    fun hasBackCamera(): Boolean {
        // Returns false on any exception rather than throwing, so callers cannot tell a missing
        // lens from a failed query.
        return try {
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()
            val hasCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            Log.d(TAG, "设备${if(hasCamera) "有" else "没有"}后置相机")
            hasCamera
        } catch (e: Exception) {
            Log.e(TAG, "检查后置相机失败: ${e.message}", e)
            false
        }
    }

    /**
     * 检查是否有前置相机
     */
    fun hasFrontCamera(): Boolean {
        return try {
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()
            val hasCamera = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            Log.d(TAG, "设备${if(hasCamera) "有" else "没有"}前置相机")
            hasCamera
        } catch (e: Exception) {
            Log.e(TAG, "检查前置相机失败: ${e.message}", e)
            false
        }
    }

    /**
     * 拍摄照片
     */
    fun takePhoto() {
        // Reading the field into a local lets the rest of the method use a non-null value.
        val imageCapture = imageCapture ?: return

        // 禁用按钮防止重复点击
        captureButton.isEnabled = false

        // 创建临时文件保存照片
        val photoFile = File(
            cacheDir,
            "tongue_photo_${System.currentTimeMillis()}.jpg"
        )

        // The raw capture goes to a timestamped file directly under cacheDir; it is deleted only
        // after a result has been set on the success path.
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // Callbacks run on the main executor, so re-enabling the button and calling finish happen
        // on the UI thread.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    try {
                        // 获取原始拍摄的照片，按EXIF方向转正后再裁剪
                        val orientation = ExifInterface(photoFile.absolutePath)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        // Rotation is applied first and mirroring second. For example, TRANSPOSE
                        // becomes a 90° rotation followed by a horizontal mirror, and
                        // FLIP_VERTICAL becomes a 180° rotation plus a horizontal mirror, which
                        // together equal a vertical flip. NORMAL or a missing tag leaves the
                        // matrix as identity.
                        val matrix = Matrix().apply {
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> setRotate(90f)
                                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> setRotate(180f)
                                ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> setRotate(270f)
                            }
                            if (orientation in listOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL,
                                    ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE)) postScale(-1f, 1f)
                        }
                        // If the file cannot be decoded, decodeFile yields null and reading its
                        // width throws, which lands in the catch below with RESULT_CANCELED. The
                        // bitmap must be upright here, because the crop step assumes its axes
                        // match the preview's.
                        val originalBitmap = BitmapFactory.decodeFile(photoFile.absolutePath).let {
                            Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, true)
                        }

                        // 智能裁剪照片
                        val croppedBitmap = cropBitmapToMatchPreview(originalBitmap)

                        // 保存裁剪后的照片到缓存文件夹
                        val croppedFile = saveBitmapToCache(croppedBitmap)
                        
                        // saveBitmapToCache reports failure as null instead of throwing, so that
                        // case is handled here separately from the catch.
                        if (croppedFile == null) {
                            Toaster.show(this@TongueCameraActivity, "照片保存失败")
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                            return
                        }

                        // 生成 Uri（使用 FileProvider）
                        val imageUri = FileProvider.getUriForFile(
                            this@TongueCameraActivity,
                            "${packageName}.fileprovider",
                            croppedFile
                        )

                        // 返回结果
                        val resultIntent = Intent().apply {
                            // The authority is built from the package name plus ".fileprovider"
                            // and must match a FileProvider declared for the app; the read grant
                            // lets the caller open the content Uri.
                            setDataAndType(imageUri, contentResolver.getType(imageUri))
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        // Any failure in the raw-file delete below is ignored, so it cannot turn
                        // an already successful result into an error.
                        setResult(Activity.RESULT_OK, resultIntent)

                        // 删除原始未裁剪的照片
                        photoFile.delete()

                        // 关闭Activity
                        finish()

                    } catch (e: Exception) {
                        // Any failure during rotation, cropping or Uri creation ends the activity
                        // as cancelled.
                        Log.e(TAG, "照片处理失败: ${e.message}", e)
                        Toaster.show(this@TongueCameraActivity, "照片处理失败")
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }

                // Unlike the processing errors, a capture error keeps the activity open, so the
                // button is re-enabled for another try.
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "照片拍摄失败: ${exc.message}", exc)
                    Toaster.show(this@TongueCameraActivity, "照片拍摄失败: ${exc.message}")

                    // 恢复按钮状态
                    captureButton.isEnabled = true

                    setResult(Activity.RESULT_CANCELED)
                    // 不关闭Activity，让用户可以重试
                }
            }
        )
    }

    /**
     * 智能裁剪Bitmap到匹配预览界面的区域
     *
     * 坐标转换的完整流程：
     * 1. 获取屏幕上的取景框位置（屏幕坐标系）
     * 2. 计算PreviewView如何显示相机的实际图像（FILL_CENTER模式）
     * 3. 将屏幕坐标转换为图像坐标
     * 4. 根据转换后的坐标裁剪图像
     */
    fun cropBitmapToMatchPreview(originalBitmap: Bitmap): Bitmap {
        // 获取屏幕尺寸
        val screenWidth = previewView.width.toFloat()
        // The preview view's laid-out size in pixels is used as the screen size, which takes for
        // granted that the photo fills that view in FILL_CENTER fashion.
        val screenHeight = previewView.height.toFloat()

        // 获取照片尺寸
        val photoWidth = originalBitmap.width.toFloat()
        val photoHeight = originalBitmap.height.toFloat()

        // 第一步：标识实际的取景框区域（屏幕坐标系）
        // The crop target is a square 85% of the preview's width, centred in the preview, in
        // preview pixels. For example, a 1080x2160 preview gives a 918x918 square with its
        // top-left corner at (81, 621).
        val cropSizeOnScreen = screenWidth * 0.85f
        val cropRectOnScreen = RectF(
            (screenWidth - cropSizeOnScreen) / 2f,      // 左边缘
            (screenHeight - cropSizeOnScreen) / 2f,     // 上边缘
            (screenWidth + cropSizeOnScreen) / 2f,      // 右边缘
            (screenHeight + cropSizeOnScreen) / 2f      // 下边缘
        )

        // 第二步：计算PreviewView上图像的显示方式（FILL_CENTER缩放和裁剪）
        val screenAspect = screenWidth / screenHeight
        val photoAspect = photoWidth / photoHeight

        val scale: Float
        val offsetX: Float
        val offsetY: Float

        // Continuing the example below with a 3000x4000 photo: its aspect ratio of 0.75 exceeds
        // the preview's 0.5, so scale = 2160/4000 = 0.54, and offsetX = (1080 − 1620)/2 = −270, a
        // negative value meaning the photo overflows both sides. Equal aspect ratios take the else
        // branch, where both offsets come out as 0.
        if (photoAspect > screenAspect) {
            // 照片相对更宽，按屏幕高度缩放，左右被裁剪
            scale = screenHeight / photoHeight
            offsetX = (screenWidth - photoWidth * scale) / 2f
            offsetY = 0f
        } else {
            // 照片相对更高，按屏幕宽度缩放，上下被裁剪
            scale = screenWidth / photoWidth
            offsetX = 0f
            offsetY = (screenHeight - photoHeight * scale) / 2f
        }

        // 第三步：将屏幕坐标转换为照片坐标
        // This undoes the offset and then the scale. With the numbers above, left = (81 +
        // 270)/0.54 = 650, top = 621/0.54 = 1150, and each side is 918/0.54 = 1700, so the crop is
        // 650,1150 1700x1700.
        val photoLeft = (cropRectOnScreen.left - offsetX) / scale
        val photoTop = (cropRectOnScreen.top - offsetY) / scale
        val photoCropWidth = cropRectOnScreen.width() / scale
        val photoCropHeight = cropRectOnScreen.height() / scale

        // 第四步：执行裁剪
        // The origin is clamped to 0, and the width and height are capped to what remains of the
        // photo, so the rectangle passed to createBitmap stays inside the bitmap.
        val finalCropX = max(0, photoLeft.toInt())
        val finalCropY = max(0, photoTop.toInt())
        val finalCropWidth = min(photoWidth.toInt() - finalCropX, photoCropWidth.toInt())
        val finalCropHeight = min(photoHeight.toInt() - finalCropY, photoCropHeight.toInt())

        // In the traced case, 650 + 1700 = 2350 ≤ 3000 and 1150 + 1700 = 2850 ≤ 4000, so neither
        // cap applies and the crop is the full 1700x1700 square.
        return Bitmap.createBitmap(
            originalBitmap,
            finalCropX,
            finalCropY,
            finalCropWidth,
            finalCropHeight
        )
    }

    /**
     * 将Bitmap保存到缓存文件夹（统一返回 File）
     */
    fun saveBitmapToCache(bitmap: Bitmap): File? {
        // Writes JPEG at quality 90 into an "images" folder under cacheDir with a unique temp
        // name. The result of mkdirs is not checked, so a directory that cannot be created
        // surfaces as an IOException from createTempFile, which turns into null.
        return try {
            // 创建文件
            val imagesDir = File(cacheDir, "images")
            imagesDir.mkdirs()
            val imageFile = File.createTempFile("tongue_photo_", ".jpg", imagesDir)

            // 保存Bitmap
            val outputStream = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
            outputStream.close()

            imageFile
        } catch (e: IOException) {
            Log.e(TAG, "保存图片到缓存失败: ${e.message}", e)
            e.printStackTrace()
            null
        }
    }

    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults array, as when the request is interrupted, is treated the same as
        // a denial and closes the activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已获取，启动相机
                startCamera()
            } else {
                // 权限被拒绝，显示提示并关闭
                Toaster.show(this, "相机权限被拒绝")
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the executor thread created in onCreate.
        cameraExecutor.shutdown()
    }
}
