package com.velsavan.popscoreup.engine

import com.velsavan.popscoreup.model.ChartDifficulty
import com.velsavan.popscoreup.model.ScoreSemantics
import com.velsavan.popscoreup.model.Song
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * Comparison primitives for deciding which songs need detail-page fetches
 * during a snapshot refresh.
 */
object SnapshotDiff {

    enum class Reason {
        /** No matching entry in the previous list (or no previous list at all). */
        NEW_SONG,

        /** Score tuple differs from the previous entry. */
        CHANGED,

        /** In the previous list but without any enrichment data. */
        NEVER_ENRICHED,

        /** Key is listed in the recent-play keys. */
        RECENT_PLAY,

        /** Key is listed in the pending-retry keys. */
        PENDING_RETRY,
    }

    data class Result(
        /** Canonical chart keys selected by compute, with the reason each was selected. */
        val changed: Map<String, Reason>,
    )

    /**
     * Stable key for a chart across song-list fetches: the decoded value of a
     * specific query parameter when present and non-empty, else the full [detailUrl].
     */
    fun canonicalKey(detailUrl: String): String =
        runCatching {
            val raw = URI(detailUrl).rawQuery ?: return@runCatching detailUrl
            raw.split(*charArrayOf()).firstNotNullOfOrNull { param ->
                val kv = param.split(*charArrayOf(), limit = 2)
                if (kv.size == 2 && kv[0] == "") {
                    URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name())
                } else {
                    null
                }
            }?.takeIf { it.isNotEmpty() } ?: detailUrl
        }.getOrDefault(detailUrl)

    fun compute(
        fresh: List<Song>,
        previous: List<Song>?,
        recentPlayKeys: Set<String> = emptySet(),
        pendingRetryKeys: Set<String> = emptySet(),
    ): Result {
        val changed = LinkedHashMap<String, Reason>()

        if (previous == null) {
            for (song in fresh) {
                if (!isPlayed(song)) continue
                changed[canonicalKey(song.detailUrl)] = Reason.NEW_SONG
            }
            return Result(changed)
        }

        val previousByKey = previous.associateBy { canonicalKey(it.detailUrl) }

        for (song in fresh) {
            if (!isPlayed(song)) continue

            val key = canonicalKey(song.detailUrl)
            val before = previousByKey[key]
            val reason = when {
                before == null -> Reason.NEW_SONG
                scoreTupleDiffers(song, before) -> Reason.CHANGED
                !hasEnrichment(before) -> Reason.NEVER_ENRICHED
                pendingRetryKeys.contains(key) -> Reason.PENDING_RETRY
                recentPlayKeys.contains(key) -> Reason.RECENT_PLAY
                else -> continue
            }

            changed[key] = reason
        }

        return Result(changed)
    }

    /**
     * Copies detail-page stats from the matching [previous] song onto each
     * [fresh] song whose key is not in [changedKeys].
     */
    fun carryForward(
        fresh: List<Song>,
        previous: List<Song>,
        changedKeys: Set<String>,
    ): List<Song> {
        val prevByKey = previous.associateBy { canonicalKey(it.detailUrl) }
        return fresh.map { song ->
            val key = canonicalKey(song.detailUrl)
            val prev = prevByKey[key]
            if (changedKeys.contains(key) || prev == null) song else song.withDetailStatsFrom(prev)
        }
    }

    fun isPlayed(song: Song): Boolean {
        return Song.gridDifficulties.any { ScoreSemantics.isPlayed(song.score(it)) } ||
            Song.gridDifficulties.any { song.medal(it) != null }
    }

    fun scoreTupleDiffers(fresh: Song, old: Song): Boolean {
        return ChartDifficulty.entries.any { diff ->
            fresh.score(diff) != old.score(diff) ||
                fresh.medal(diff) != old.medal(diff) ||
                fresh.rank(diff) != old.rank(diff)
        }
    }

    /** True when at least one difficulty has a play count. */
    fun hasEnrichment(song: Song): Boolean =
        ChartDifficulty.entries.any { song.playCount(it) != null }
}

/**
 * Returns this song with every per-chart detail stat (clear, play, full combo, perfect, judgement
 * counts and option settings for all five charts) taken from old, while all other fields, such as
 * levels, scores and ranks, keep this song's values. A new stat field added to Song is dropped
 * unless it is also listed here.
 */
fun Song.withDetailStatsFrom(old: Song): Song = copy(
    bigClearCount = old.bigClearCount,
    lightClearCount = old.lightClearCount,
    normalClearCount = old.normalClearCount,
    hyperClearCount = old.hyperClearCount,
    exClearCount = old.exClearCount,
    bigPlayCount = old.bigPlayCount,
    lightPlayCount = old.lightPlayCount,
    normalPlayCount = old.normalPlayCount,
    hyperPlayCount = old.hyperPlayCount,
    exPlayCount = old.exPlayCount,
    bigFullComboCount = old.bigFullComboCount,
    lightFullComboCount = old.lightFullComboCount,
    normalFullComboCount = old.normalFullComboCount,
    hyperFullComboCount = old.hyperFullComboCount,
    exFullComboCount = old.exFullComboCount,
    bigPerfectCount = old.bigPerfectCount,
    lightPerfectCount = old.lightPerfectCount,
    normalPerfectCount = old.normalPerfectCount,
    hyperPerfectCount = old.hyperPerfectCount,
    exPerfectCount = old.exPerfectCount,
    bigHighlightCount = old.bigHighlightCount,
    lightHighlightCount = old.lightHighlightCount,
    normalHighlightCount = old.normalHighlightCount,
    hyperHighlightCount = old.hyperHighlightCount,
    exHighlightCount = old.exHighlightCount,
    bigCoolCount = old.bigCoolCount,
    lightCoolCount = old.lightCoolCount,
    normalCoolCount = old.normalCoolCount,
    hyperCoolCount = old.hyperCoolCount,
    exCoolCount = old.exCoolCount,
    bigGreatCount = old.bigGreatCount,
    lightGreatCount = old.lightGreatCount,
    normalGreatCount = old.normalGreatCount,
    hyperGreatCount = old.hyperGreatCount,
    exGreatCount = old.exGreatCount,
    bigGoodCount = old.bigGoodCount,
    lightGoodCount = old.lightGoodCount,
    normalGoodCount = old.normalGoodCount,
    hyperGoodCount = old.hyperGoodCount,
    exGoodCount = old.exGoodCount,
    bigBadCount = old.bigBadCount,
    lightBadCount = old.lightBadCount,
    normalBadCount = old.normalBadCount,
    hyperBadCount = old.hyperBadCount,
    exBadCount = old.exBadCount,
    bigOptionSettings = old.bigOptionSettings,
    lightOptionSettings = old.lightOptionSettings,
    normalOptionSettings = old.normalOptionSettings,
    hyperOptionSettings = old.hyperOptionSettings,
    exOptionSettings = old.exOptionSettings,
)
