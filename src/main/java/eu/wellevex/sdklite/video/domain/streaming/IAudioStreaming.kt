/*
 * Contract for an audio stream: start may throw IOException and emits integers.
 */
package eu.wellevex.sdklite.video.domain.streaming

import io.reactivex.Observable
import java.io.IOException

internal interface IAudioStreaming {
    @Throws(IOException::class)
    fun start(): Observable<Int>
    fun stop()
}
