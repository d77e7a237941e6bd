/*
 * Sizes and clears what the app keeps: the saved channel lists and their backups in the Store, and
 * the guide's logos on disk.
 */
package top.pelriria.xztv.core

import java.util.Locale

object CacheManager {
    /** The Store is read whole into memory at start, so saved lists past this slow every start. */
    const val LIMIT_BYTES = 4L * 1024 * 1024

    fun sizeText(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
    }

    fun isNearLimit(bytes: Long): Boolean = bytes >= LIMIT_BYTES * 8 / 10

    /** Clears the lists, backups and check history and the logos; returns the bytes freed. */
    fun clear(state: State): Long {
        val freed = state.cacheBytes()
        state.clearSaved()
        EpgRepository.clearSchedules()
        return freed + EpgRepository.clearLogos()
    }
}
