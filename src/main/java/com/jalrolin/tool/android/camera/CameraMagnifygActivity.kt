/*
 * Runs a full-screen CameraX magnifier screen with a preview, still capture and a frame-analysis
 * stream, plus seek bars for linear zoom and window brightness. onCreate wires the views and
 * listeners, then starts the camera only once the permissions in REQUIRED_PERMISSIONS are granted.
 * startCamera waits for the ProcessCameraProvider and then calls bindCameraUseCases, which rebinds
 * every use case from the current cameraSelector and flashMode. Because of that, the camera-switch
 * and flash buttons only change those fields and call startCamera again. Saved photos go to a DCIM
 * subfolder, and the newest image is shown as a round thumbnail on the gallery button.
 */
package com.jalrolin.tool.android.camera

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.SPUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.ListenableFuture
import com.jalrolin.tool.android.camera.utils.YuvToRgbConverter
import com.jalrolin.tool.android.camera.view.CameraXPreviewViewTouchListener
import com.jalrolin.tool.android.camera.view.FocusImageView
import com.jalrolin.tool.android.common.R
import com.jalrolin.tool.android.common.StringDecoder
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import media.GalleryUtils
import media.PhotoFileUtils

class CameraMagnifygActivity : AppCompatActivity() {
    private var cameraInfo: CameraInfo? = null
    private lateinit var analysisExecutor: ExecutorService
    private var imageCapture: ImageCapture? = null
    private var cameraControl: CameraControl? = null
    /**
     * Created in onCreate; analyzeFrame uses it to convert each YUV frame into frameBitmap.
     */
    private lateinit var yuvConverter: YuvToRgbConverter
    /**
     * Read only by onFrameAvailable; while false, frames are closed without being converted.
     */
    private var isAnalyzing = false
    /**
     * Passed to the ImageCapture builder at bind time, so a new value takes effect only after
     * startCamera rebinds.
     */
    private var flashMode = ImageCapture.FLASH_MODE_OFF
    private var focusView: FocusImageView? = null
    private var imageRotation = 0
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var imageButton: ImageButton? = null
    private val cameraPermission = StringDecoder.decode("", "")
    private var linearZoomBar: SeekBar? = null
    private var lightZoomBar: SeekBar? = null
    /**
     * Allocated on the first analyzed frame using that frame's width and height, then reused for
     * every later frame.
     */
    private lateinit var frameBitmap: Bitmap
    private var previewView: PreviewView? = null

    /**
     * Reads the window's brightness override, where 0.0 to 1.0 is a fixed level and a negative
     * value means the system setting applies.
     */
    private fun getScreenBrightness(): Float {
        return window.attributes.screenBrightness
    }

    /**
     * Runs after each successful bind, so every rebind installs a fresh touch listener on the
     * preview.
     */
    private fun setupTouchZoom() {
        val listener = CameraXPreviewViewTouchListener(this)
        listener.setGestureListener(PreviewTouchListener())
        previewView?.setOnTouchListener(listener)
    }

    @SuppressLint("UnsafeExperimentalUsageError", "WrongViewCast", "UnsafeOptInUsageError")
    private fun analyzeFrame(image: ImageProxy) {
        // Only the first frame sets the rotation and bitmap size; later frames are assumed to have
        // the same dimensions.
        if (!::frameBitmap.isInitialized) {
            imageRotation = image.imageInfo.rotationDegrees
            frameBitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        }
        // use closes the ImageProxy after conversion. Under STRATEGY_KEEP_ONLY_LATEST, CameraX
        // delivers no new frame until the current one is closed.
        image.use { yuvConverter.yuvToRgb(image.image!!, frameBitmap) }
        val prediction = findViewById<View>(R.id.box_prediction)
        (prediction.layoutParams as ViewGroup.MarginLayoutParams).also {
            it.topMargin = 20
            it.leftMargin = 30
            it.width = 400
            it.height = 500
        }
    }

    private fun setScreenBrightness(brightness: Float) {
        // Assigning window.attributes back is what applies the change; editing the returned params
        // object alone does not.
        window.attributes = window.attributes.also { it.screenBrightness = brightness }
    }

    /**
     * True only when every entry of REQUIRED_PERMISSIONS is granted; checked both at creation and
     * after the permission dialog returns.
     */
    private fun hasAllPermissions() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) ==
                PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_camera_main)
        linearZoomBar = findViewById(R.id.linear_zoom)
        lightZoomBar = findViewById(R.id.light_zoom)
        previewView = findViewById(R.id.viewFinder)
        lightZoomBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Int divided by Double gives a Double, so progress 128 becomes 128 / 255.0 ≈
                // 0.502 brightness, and 255 gives 1.0.
                val percent = progress / MAX_PROGRESS
                setScreenBrightness(percent.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        linearZoomBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Maps the bar onto CameraX's 0..1 linear zoom range; progress 50 gives 0.5.
                val percent = (progress / MAX_ZOOM_PERCENT).toFloat()
                Log.e(
                    StringDecoder.decode("", ""),
                    StringDecoder.decode("", "") + progress + StringDecoder.decode("", "") + percent +
                            StringDecoder.decode("", "") + cameraControl
                )
                // The safe call makes this a no-op until bindCameraUseCases has stored the
                // camera's control.
                cameraControl?.setLinearZoom(percent)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        findViewById<View>(R.id.back)?.setOnClickListener { view: View ->
            handleBackClick(
                this,
                view
            )
        }
        // Before the camera is bound, any zoom change from this line is skipped because
        // cameraControl is still null.
        linearZoomBar?.progress = ZERO_VALUE.toInt()
        setScreenBrightness(DEFAULT_BRIGHTNESS)
        // Sets the bar to (0.5 * 255).toInt() = 127. If that changes the bar's value, its listener
        // fires and sets brightness to 127 / 255 ≈ 0.498.
        lightZoomBar?.progress = (DEFAULT_BRIGHTNESS * MAX_PROGRESS).toInt()
        focusView = findViewById<FocusImageView>(R.id.focus_view)
        // Flag stored under the cameraPermission key; onRequestPermissionsResult writes it as
        // true.
        val isRefuse = SPUtils.getInstance().getBoolean(cameraPermission)

        // Request camera permissions
        if (hasAllPermissions()) {
            startCamera()
        } else {
            // When the flag is already set and permissions are still missing, the screen shows a
            // message and closes instead of asking again.
            if (!isRefuse) {
                ActivityCompat.requestPermissions(
                    this, REQUIRED_PERMISSIONS, PERMISSION_REQUEST_CODE
                )
            } else {
                Toast.makeText(this,
                    StringDecoder.decode("", ""),
                    Toast.LENGTH_SHORT).show()
                finish()
            }
        }

        // Setup the listener for take photo button
        findViewById<ImageButton>(R.id.camera_capture_button).setOnClickListener { view: View ->
            onCaptureClick(this, view)
        }
        // Single-thread executor owned by this activity and shut down in onDestroy.
        analysisExecutor = Executors.newSingleThreadExecutor()
        yuvConverter = YuvToRgbConverter(this)
        findViewById<ImageButton>(R.id.camera_switch_button).setOnClickListener { view: View ->
            onSwitchCameraClick(
                this,
                view
            )
        }
        imageButton = findViewById(R.id.photo_view_button)
        imageButton?.run {
            setOnClickListener { view: View ->  onPhotoViewClick(this@CameraMagnifygActivity,view) }
        }

        findViewById<ImageButton>(R.id.flash_switch_button).setOnClickListener { view: View ->
            onFlashToggleClick(this,view)
        }
    }

    /**
     * The listener runs on the main thread once the provider future completes, so the get() inside
     * bindCameraUseCases returns without blocking.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener(
            {
                bindCameraUseCases(cameraProviderFuture, this)
            },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun bindCameraUseCases(
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
        activity: CameraMagnifygActivity
    ) {
        // Safe to call here without waiting, because the future is already complete when the
        // listener runs.
        val cameraProvider = cameraProviderFuture.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(activity.previewView?.surfaceProvider)
        activity.imageCapture = ImageCapture.Builder()
            .setFlashMode(activity.flashMode)
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()
        val imageAnalysis = ImageAnalysis.Builder()
            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Frames are analyzed on the main executor and go through deliverFrame to
        // onFrameAvailable.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(activity)) { image ->
            deliverFrame(activity, image)
        }
        try {
            // Unbinding first drops use cases from an earlier bind. This is what lets a camera
            // switch or flash change replace the running session.
            cameraProvider.unbindAll()
            // Binds preview, capture and analysis to this activity's lifecycle, so CameraX opens
            // and closes the camera as the activity starts and stops.
            val camera = cameraProvider.bindToLifecycle(
                activity, activity.cameraSelector, preview, activity.imageCapture, imageAnalysis
            )
            activity.cameraControl = camera.cameraControl
            activity.cameraInfo = camera.cameraInfo
            activity.setupTouchZoom()
        } catch (e: Exception) {
            Log.e(LOG_TAG, StringDecoder.decode("", ""), e)
        }
    }

    private fun takePhoto() {
        // Does nothing while imageCapture is null, that is, before the first bind has run.
        imageCapture?.run {
            val filePath = (
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                            File.separator + StringDecoder.decode("", ""))
            // Creates the folder if it is missing; the result is ignored when the folder already
            // exists.
            File(filePath).mkdirs()
            val photoFile = File(
                filePath, System.currentTimeMillis().toString() + StringDecoder.decode("", "")
            )
            val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()
            // The callback runs on the main executor, so PhotoSaveCallback can update the
            // thumbnail view directly.
            this.takePicture(
                outputOptions,
                ContextCompat.getMainExecutor(this@CameraMagnifygActivity),
                PhotoSaveCallback(photoFile,this@CameraMagnifygActivity)
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        analysisExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any result for this request code stores the flag, whether or not permission was granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            SPUtils.getInstance().put(cameraPermission, true)
            if (hasAllPermissions()) {
                startCamera()
            } else {
                Toast.makeText(this,
                    StringDecoder.decode("", ""),
                    Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    companion object {
        private val LOG_TAG: String = StringDecoder.decode("", "")
        private const val PERMISSION_REQUEST_CODE = 10

        const val MAX_ZOOM_PERCENT = 100.0
        const val UNIT_VALUE = 1.0
        const val ZERO_VALUE = 0.0

        const val MAX_PROGRESS = 255.0

        //默认背光亮度
        const val DEFAULT_BRIGHTNESS = 0.5f

        /**
         * Static entry point for the analyzer lambda; it forwards each frame to the given
         * activity.
         */
        private fun deliverFrame(activity: CameraMagnifygActivity, image: ImageProxy) {
            activity.onFrameAvailable(image)
        }

        private val REQUIRED_PERMISSIONS = arrayOf(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
        )

        private fun handleBackClick(activity: CameraMagnifygActivity, view: View) {
            activity.finish()
        }

        private fun onCaptureClick(activity: CameraMagnifygActivity, view: View) {
            activity.takePhoto()
        }

        /**
         * Toggles between the default front and back cameras. Any selector other than front
         * becomes front.
         */
        private fun onSwitchCameraClick(activity: CameraMagnifygActivity, view: View) {
            activity.cameraSelector =
                if (CameraSelector.DEFAULT_FRONT_CAMERA == activity.cameraSelector) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
            // Rebinding is needed because cameraSelector is read only in bindCameraUseCases.
            activity.startCamera()
        }

        private fun onPhotoViewClick(activity: CameraMagnifygActivity, view: View) {
            activity.startActivity(Intent(activity, AlbumActivity::class.java))
        }

        // Cycles the flash mode: auto -> off -> on -> auto, then rebinds the camera
        private fun onFlashToggleClick(activity: CameraMagnifygActivity, view: View) {
            // The mode starts at FLASH_MODE_OFF, so the first tap selects ON. Each branch also
            // swaps the button icon to match the new mode.
            when (activity.flashMode) {
                ImageCapture.FLASH_MODE_AUTO -> {
                    activity.flashMode = ImageCapture.FLASH_MODE_OFF
                    activity.findViewById<ImageButton>(R.id.flash_switch_button)
                        .setImageResource(R.drawable.stop_flash)
                }
                ImageCapture.FLASH_MODE_ON -> {
                    activity.flashMode = ImageCapture.FLASH_MODE_AUTO
                    activity.findViewById<ImageButton>(R.id.flash_switch_button)
                        .setImageResource(R.drawable.auto_flash)
                }
                ImageCapture.FLASH_MODE_OFF -> {
                    activity.flashMode = ImageCapture.FLASH_MODE_ON
                    activity.findViewById<ImageButton>(R.id.flash_switch_button)
                        .setImageResource(R.drawable.open_flash)
                }
            }
            // Rebinds so the new flashMode reaches a freshly built ImageCapture.
            activity.startCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the thumbnail picks up photos added while another screen was in
        // front. It shows the last entry of the returned list, or a placeholder when the list is
        // empty.
        val lists = PhotoFileUtils.listFiles(PathUtils.getExternalDcimPath())
        if (lists.isNotEmpty()) {
            Glide.with(this).load(lists[lists.size - 1]).apply(
                RequestOptions.circleCropTransform()
            ).into(imageButton!!)
        } else {
            Glide.with(this).load(R.drawable.camera_ic_photo).apply(
                RequestOptions.circleCropTransform()
            ).into(imageButton!!)
        }
    }

    private fun onFrameAvailable(image: ImageProxy) {
        // Closing unused frames keeps the KEEP_ONLY_LATEST stream flowing while analysis is off.
        if (isAnalyzing) analyzeFrame(image) else image.close()
    }

    private class PreviewTouchListener : CameraXPreviewViewTouchListener.GestureListener {
        override fun onTouchDown(x: Float, y: Float) {
        }

        override fun onScale(scaleFactor: Float, span: Float) {
        }

        override fun onScaleChanged(scale: Float) {
        }

        override fun onTouchUp(
            x: Float,
            y: Float
        ) {
        }
    }

    /**
     * Captures the target file at construction, because the save result is reported through this
     * object rather than through the output results.
     */
    private class PhotoSaveCallback(
        private val photoFile:File,
      private val activity: CameraMagnifygActivity
    ) : ImageCapture.OnImageSavedCallback {
        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
            // The URI is built from the file passed in, not read from output.
            val savedUri = Uri.fromFile(photoFile)
            // Hands the saved path to GalleryUtils before showing it as the new round thumbnail.
            GalleryUtils.saveToGallery(activity,photoFile.absolutePath)
            Glide.with(activity).load(savedUri).apply(
                RequestOptions.circleCropTransform()
            ).into(activity.imageButton!!)
        }

        /**
         * Logs the failure with its stack trace and shows the exception message to the user; no
         * file URI is loaded.
         */
        override fun onError(exception: ImageCaptureException) {
            Log.e(
                StringDecoder.decode("", ""),
                StringDecoder.decode("", "") + exception.message,
                exception
            )
            Toast.makeText(activity, exception.message, Toast.LENGTH_SHORT).show()
        }

    }
}
