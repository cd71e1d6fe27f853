/*
 * Switches a flash on or off, each reported through a Completable.
 */
package eu.wellevex.sdklite.video.domain

import io.reactivex.Completable

interface IFlash {
    fun on(): Completable
    fun off(): Completable
}
