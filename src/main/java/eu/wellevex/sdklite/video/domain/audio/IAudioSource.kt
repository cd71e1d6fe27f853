package eu.wellevex.sdklite.video.domain.audio

import io.reactivex.Observable

interface IAudioSource {
    /**
     * Starts recording and emits the audio recorded since the previous chunk.
     */
    fun listen(): Observable<ByteArray>
    fun stop()
}
