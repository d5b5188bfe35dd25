package media

import android.content.Context
import android.media.MediaScannerConnection

object GalleryUtils {
    /** Hands the saved photo at [path] to the media scanner, so that the system gallery lists it. */
    @JvmStatic
    fun saveToGallery(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }
}
