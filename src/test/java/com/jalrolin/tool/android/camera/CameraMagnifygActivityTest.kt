/*
 * Drives CameraMagnifygActivity under Robolectric, with the host's permission dialog replaced by a
 * delegate that grants or denies and counts the requests. Each test launches the screen and runs
 * the main looper until it is idle. It then checks window flags, bound use cases, camera fields
 * read by reflection, pictures Glide shows and files written under DCIM. setUp resets SPUtils and
 * mounts external storage before each test, and tearDown removes the delegate afterwards.
 */
package com.jalrolin.tool.android.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.SeekBar
import androidx.camera.core.*
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.jalrolin.tool.android.common.R
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraMagnifygActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dcim get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    // Counts the requests the delegate receives. Tests use it to show that a second launch does
    // not ask again.
    private var requests = 0

    @Before
    fun setUp() {
        Utils.init(app)
        // Empties the default SPUtils store, so values saved by an earlier test do not affect this
        // one.
        SPUtils.getInstance().clear()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Granting is the default. A test that wants refusal calls answerRequests again, which
        // replaces this delegate.
        answerRequests(grant = true)
    }

    @After
    fun tearDown() = ActivityCompat.setPermissionCompatDelegate(null)

    /** The host answers the app's permission request as a person would, granting or denying what it asked for. */
    private fun answerRequests(grant: Boolean) = ActivityCompat.setPermissionCompatDelegate(
        object : ActivityCompat.PermissionCompatDelegate {
            override fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
                requests++
                if (grant) shadowOf(app).grantPermissions(*permissions)
                val results = IntArray(permissions.size) { if (grant) PERMISSION_GRANTED else PERMISSION_DENIED }
                // The result is posted rather than called directly, as a dialog answers later. It
                // runs when the test idles the main looper.
                Handler(Looper.getMainLooper()).post { activity.onRequestPermissionsResult(requestCode, permissions, results) }
                // true tells ActivityCompat the request was handled, so it is not passed on to the
                // framework.
                return true
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = false
        })

    // setup() runs create, start, postCreate, resume and visible. Idling afterwards lets posted
    // work, such as the permission answer, run.
    private fun launch() = Robolectric.buildActivity(CameraMagnifygActivity::class.java).setup().also { idle() }
    private fun start() = launch().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Suppress("UNCHECKED_CAST")
    private fun <T> Activity.field(name: String) =
        javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T

    private fun <T : View> Activity.click(id: Int): T = findViewById<T>(id).also { it.performClick(); idle() }

    /** Waits for Glide to show a picture other than [unlike] and gives its centre colour. */
    private fun shownColor(view: ImageView, unlike: Int? = null): Int {
        // There are up to 200 tries 10 ms apart, about two seconds, because Glide decodes on
        // background threads that idling the main looper does not wait for.
        repeat(200) {
            idle()
            val color = (view.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) }
            // null means no bitmap yet. A colour equal to unlike means the previous picture is
            // still showing.
            if (color != null && color != unlike) return color
            Thread.sleep(10)
        }
        throw AssertionError("no picture shown")
    }

    // The mask drops alpha and the low four bits of each channel, so small JPEG or scaling errors
    // still pass. For example, 0x808080 and 0x858A80 compare equal.
    private fun assertColor(expected: Int, actual: Int) = assertEquals(expected and 0xf0f0f0, actual and 0xf0f0f0)

    @Test
    fun startRequestsPermissionsThenBindsCameraAndLaterBindsAtOnce() {
        val provider = ProcessCameraProvider.getInstance(app).get()
        val activity = start()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(provider.isBound(activity.field<ImageCapture>("imageCapture")))
        // A second launch, with permission already granted, binds without asking, so requests
        // stays 1.
        assertTrue(provider.isBound(start().field<ImageCapture>("imageCapture")))
        assertEquals(1, requests)
    }

    @Test
    fun deniedThenRefusedBeforeShowToastAndFinish() {
        answerRequests(grant = false)
        // Both launches finish and both show a toast, but only the first asks the host.
        assertTrue(start().isFinishing)
        assertTrue(start().isFinishing)
        assertEquals(1, requests)
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun brightnessBarSetsWindowBrightness() {
        val activity = start()
        assertEquals(0.5f, activity.window.attributes.screenBrightness, 0.01f)
        activity.findViewById<SeekBar>(R.id.light_zoom).progress = 51
        // Progress 51 gives 0.2, not 0.51, so the bar's mapping is not progress divided by 100.
        assertEquals(0.2f, activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun zoomBarSetsLinearZoom() {
        val activity = start()
        activity.findViewById<SeekBar>(R.id.linear_zoom).progress = 40
        // Progress 40 must reach the camera control as a linear zoom of 0.4.
        assertEquals(0.4f, activity.field<CameraControl>("cameraControl").linearZoom, 0.001f)
    }

    @Test
    fun captureSavesPhotoHandsItToGalleryAndShowsThumbnail() {
        val activity = start()
        val placeholder = shownColor(activity.findViewById(R.id.photo_view_button))
        activity.click<View>(R.id.camera_capture_button)
        // single() fails unless exactly one file is in DCIM after the capture.
        val photo = dcim.listFiles()!!.single()
        // The same path must also have been handed to the media scanner.
        assertEquals(setOf(photo.absolutePath), ShadowMediaScannerConnection.getSavedPaths())
        // Gray is the colour the capture writes. Passing placeholder as unlike waits until the
        // thumbnail has actually changed.
        assertColor(Color.GRAY, shownColor(activity.findViewById(R.id.photo_view_button), placeholder))
    }

    @Test
    fun switchButtonAlternatesLens() {
        val activity = start()
        // The screen starts on the back lens, so the first click gives front and the second gives
        // back again.
        for (lens in listOf(CameraSelector.LENS_FACING_FRONT, CameraSelector.LENS_FACING_BACK)) {
            activity.click<View>(R.id.camera_switch_button)
            assertEquals(lens, activity.field<CameraInfo>("cameraInfo").lensFacing)
        }
    }

    @Test
    fun flashButtonCyclesOffOnAutoWithIcons() {
        val activity = start()
        // Flash starts off, and each click moves it from off to on, then to auto, then back to
        // off, along with the matching icon.
        for ((mode, icon) in listOf(
            ImageCapture.FLASH_MODE_ON to R.drawable.open_flash,
            ImageCapture.FLASH_MODE_AUTO to R.drawable.auto_flash,
            ImageCapture.FLASH_MODE_OFF to R.drawable.stop_flash
        )) {
            val button = activity.click<ImageView>(R.id.flash_switch_button)
            assertEquals(mode, activity.field<ImageCapture>("imageCapture").flashMode)
            assertEquals(icon, shadowOf(button.drawable).createdFromResId)
        }
    }

    @Test
    fun photoButtonOpensAlbumOfSavedPhotos() {
        val activity = start()
        activity.click<View>(R.id.camera_capture_button)
        activity.click<View>(R.id.photo_view_button)
        // The album is built from the intent the photo button started. Its grid must hold one cell
        // for the one captured photo.
        val album = Robolectric.buildActivity(AlbumActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().also { idle() }
        assertEquals(1, (album.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as RecyclerView).childCount)
    }

    @Test
    fun resumeShowsNewestPhotoElsePlaceholder() {
        val controller = launch()
        val button = controller.get().findViewById<ImageView>(R.id.photo_view_button)
        val placeholder = shownColor(button)
        assertColor(0xFFE0E0E0.toInt(), placeholder)
        dcim.mkdirs()
        // Blue file 2 is written last. If both files get the same modification time, the name
        // tie-break in PhotoFileUtils.listFiles still sorts 2 last.
        for ((name, color) in listOf("1" to Color.RED, "2" to Color.BLUE)) File(dcim, name).outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Only pause and resume run, with no recreation, so the newest photo must be reloaded on
        // resume.
        controller.pause().resume()
        assertColor(Color.BLUE, shownColor(button, placeholder))
    }

    @Test
    fun backButtonClosesScreen() = assertTrue(start().apply { click<View>(R.id.back) }.isFinishing)
}
