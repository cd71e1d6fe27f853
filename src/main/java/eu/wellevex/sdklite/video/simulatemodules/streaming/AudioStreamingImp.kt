/*
 * Forwards each audio chunk from the source to the pipe as an AUDIO package, and emits the chunk's
 * size once its send completes.
 */
package eu.wellevex.sdklite.video.simulatemodules.streaming

import eu.wellevex.sdklite.video.domain.audio.IAudioSource
import eu.wellevex.sdklite.video.domain.model.StreamPackage
import eu.wellevex.sdklite.video.domain.model.StreamPackageType
import eu.wellevex.sdklite.video.domain.streaming.IAudioStreaming
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming
import io.reactivex.Observable
import java.io.IOException

internal class AudioStreamingImp(
    private val audioSource: IAudioSource,
    private val pipeStreaming: IPipeStreaming,
) : IAudioStreaming {

    @Throws(IOException::class)
    override fun start(): Observable<Int> {
        return audioSource.listen()
            .concatMap { listen ->
                pipeStreaming.send(StreamPackage(listen, StreamPackageType.AUDIO))
                    .toSingle { listen.size }
                    .toObservable()
            }
    }

    override fun stop() {
        audioSource.stop()
    }

}
