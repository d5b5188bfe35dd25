// Stand-in for the CameraX core classes (not served here), with only the members that this app calls.
// The camera device behind them is a plain stand-in: it delivers no frames, and a capture writes a plain JPEG.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

object AspectRatio {
    const val RATIO_4_3 = 0
}

abstract class UseCase

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
    }
}

class CameraInfo(val lensFacing: Int)

class CameraControl {
    var linearZoom = 0f
        private set

    fun setLinearZoom(linearZoom: Float): ListenableFuture<Void?> {
        // This clamps an out-of-range value into 0..1 and always succeeds, whereas CameraX fails
        // the returned future with an IllegalArgumentException.
        this.linearZoom = linearZoom.coerceIn(0f, 1f)
        return Futures.immediateFuture(null)
    }
}

class Camera(val cameraControl: CameraControl, val cameraInfo: CameraInfo)

class Preview : UseCase() {
    interface SurfaceProvider

    /** The stand-in device renders no preview, so the provider is not kept. */
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    class Builder {
        fun build() = Preview()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    val image: Image?
}

class ImageAnalysis : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    /** The stand-in device delivers no frames, so the analyzer is not kept. */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {}

    class Builder {
        fun setTargetAspectRatio(aspectRatio: Int) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCaptureException(message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture(val flashMode: Int) : UseCase() {
    class OutputFileOptions(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        try {
            val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            // The file is written on the calling thread before takePicture returns, and only the
            // callback goes through the executor. CameraX captures and saves in the background.
            options.file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            executor.execute { callback.onImageSaved(OutputFileResults()) }
        } catch (e: IOException) {
            executor.execute { callback.onError(ImageCaptureException("Cannot write ${options.file}", e)) }
        }
    }

    class Builder {
        private var flashMode = FLASH_MODE_OFF

        fun setFlashMode(flashMode: Int) = apply { this.flashMode = flashMode }
        /**
         * The capture mode is ignored here, whereas CameraX applies it to the built use case.
         */
        fun setCaptureMode(captureMode: Int) = this
        fun build() = ImageCapture(flashMode)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
    }
}
