/*
 * Contract for sending one stream package, with the result reported through a Completable.
 */
package eu.wellevex.sdklite.video.domain.streaming

import eu.wellevex.sdklite.video.domain.model.StreamPackage
import io.reactivex.Completable

internal interface IPipeStreaming {
    fun send(streamPackage: StreamPackage): Completable

}
