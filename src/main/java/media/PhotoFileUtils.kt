package media

import java.io.File

object PhotoFileUtils {
    /** The photo files of [folder], oldest first; none when the folder is missing. */
    @JvmStatic
    fun listFiles(folder: String): List<File> =
        (File(folder).listFiles() ?: emptyArray())
            .filter { it.isFile }
            .sortedWith(compareBy<File>({ it.lastModified() }, { it.name }))
}
