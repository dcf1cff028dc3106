/*
 * Tallies rank and medal-tier occurrences into maps, then emits buckets in a fixed display order
 * so keys with no charts still appear with zero.
 */
package com.velsavan.popscoreup.model

/**
 * Builds the rank and medal-tier histograms across every song's grid difficulties;
 * a chart without a rank or medal is skipped.
 */
object ScoreDistribution {

    fun rankBuckets(songs: List<Song>): List<DistributionBucket> {
        val counts = mutableMapOf<String, Int>()
        songs.forEach { song ->
            Song.gridDifficulties.forEach { played ->
                val rank = song.rank(played) ?: return@forEach
                counts[rank] = (counts[rank] ?: 0) + 1
            }
        }
        // Rank keys missing from getRankOrder are counted but never emitted; labels fall back to
        // the uppercased key.
        return MedalFormatting.getRankOrder().map { key ->
            DistributionBucket(key, MedalFormatting.rankLabel(key) ?: key.uppercase(), counts[key] ?: 0)
        }
    }

    fun medalBuckets(songs: List<Song>): List<DistributionBucket> {
        val counts = mutableMapOf<Char, Int>()
        songs.forEach { song ->
            Song.gridDifficulties.forEach { played ->
                val medal = song.medal(played) ?: return@forEach
                // Only a medal's first character sets its tier, so medals sharing a leading letter
                // share one bucket.
                val tier = medal.firstOrNull() ?: return@forEach
                counts[tier] = (counts[tier] ?: 0) + 1
            }
        }
        return medalOrder.map { tier ->
            DistributionBucket(
                id = tier.toString(),
                label = MedalFormatting.getMedalLabels()[tier] ?: tier.toString().uppercase(),
                count = counts[tier] ?: 0,
            )
        }
    }

    /**
     * Output order for medal buckets; tiers not listed here are counted but dropped.
     */
    val medalOrder = listOf('j', 'i', 'h', 'l', 'k', 'g', 'f', 'e', 'd', 'c', 'b', 'a')
}
