/*
 * Sends each stream package as a binary STOMP SEND frame whose body comes from the mapper. Each
 * frame carries the fixed content-type and destination headers, a running index and the package's
 * lastStream flag, and completion is logged when debugLog is set.
 */
package eu.wellevex.sdklite.video.simulatemodules.streaming

import android.util.Log
import eu.wellevex.sdklite.video.domain.model.StreamPackage
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper
import eu.wellevex.sdklite.video.domain.streaming.IPipeStreaming
import io.reactivex.Completable
import ua.naiksoftware.stomp.StompClient
import ua.naiksoftware.stomp.dto.StompHeader
import ua.naiksoftware.stomp.dto.StompMessage

internal class PipeStreamingImp(
    private val stompClient: StompClient,
    private val headerContentType: StompHeader,
    private val headerDestination: StompHeader,
    private val streamPackageMapper: Mapper<StreamPackage, ByteArray>,
    private val debugLog: Boolean,
) :
    IPipeStreaming {

    private val tag = this::class.java.simpleName
    /**
     * The counter is shared by all sends. Because of the post-increment, the first frame carries
     * index -1, the next 0, and so on.
     */
    private var index = -1

    /**
     * Synchronized so that concurrent callers each read and bump the index exactly once. The index
     * is taken when the Completable is built, not when it is subscribed.
     */
    @Synchronized
    override fun send(streamPackage: StreamPackage): Completable {
        return stompClient.sendBinary(
            StompMessage(
                "SEND",
                listOf(
                    headerContentType,
                    headerDestination,
                    StompHeader("index", "${index++}"),
                    StompHeader("lastStream", "${streamPackage.lastStream}"),
                ),
                streamPackageMapper.map(streamPackage)
            )
        ).doOnComplete {
            if (debugLog)
                Log.d(tag, "$index -> $streamPackage")
        }
    }
}
