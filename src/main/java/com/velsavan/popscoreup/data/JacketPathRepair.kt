package com.velsavan.popscoreup.data

import com.velsavan.popscoreup.model.ScoresSnapshot
import java.io.File

/**
 * Rewrites `file:` jacket URLs whose file no longer exists so they point at the file of the
 * same name in the current jacket directory, or clears them when no such file is found.
 */
object JacketPathRepair {

    data class Result(val snapshot: ScoresSnapshot, val changed: Int)

    /**
     * Counts every unreadable or missing file URL, including ones cleared to null, so a non-zero
     * count means the snapshot differs.
     */
    fun repair(snapshot: ScoresSnapshot, currentJacketDirectory: File): Result {
        var changed = 0
        val repairedSongs = snapshot.songs.map { song ->
            val url = song.jacketUrl
            if (url == null || !url.startsWith("file:")) return@map song
            // A malformed URI yields null here and falls through to being cleared rather than
            // throwing.
            val original = runCatching { File(java.net.URI(url)) }.getOrNull()
            if (original != null && original.isFile) return@map song

            // Only .png names are relinked; any other missing file gets its URL cleared.
            val filename = original?.name?.takeIf { it.endsWith(".png", ignoreCase = true) }?.let {
                // Guard against path traversal in the filename (e.g. "../../etc/passwd.png").
                if (it.contains("..")) return@let null
                val candidate = File(currentJacketDirectory, it)
                if (candidate.isFile) candidate else null
            }
            changed++
            song.copy(jacketUrl = filename?.let { "file://${it.toURI().rawPath}" })
        }
        return Result(snapshot.copy(songs = repairedSongs), changed)
    }
}
