/*
 * Builds a new Coil ImageLoader on each call, with memory and disk caches and crossfaded image
 * loading.
 */
package com.velsavan.popscoreup.ui

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.crossfade
import okio.Path.Companion.toPath

object CoilConfig {
    fun getImageLoader(context: Context): ImageLoader {
        return ImageLoader.Builder(context)
            .memoryCache {
                // Capped at 25% of the memory available to the app.
                MemoryCache.Builder()
                    .maxSizePercent(context, 0.25)
                    .build()
            }
            .diskCache {
                // Kept under cacheDir/image_cache and capped at 2% of that volume's space.
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache").absolutePath.toPath())
                    .maxSizePercent(0.02)
                    .build()
            }
            .crossfade(true)
            .build()
    }
}
