/*
 * Switches the camera torch on or off by rewriting the camera's parameters when the returned
 * Completable is subscribed.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.hardware.Camera

import eu.wellevex.sdklite.video.domain.IFlash

import io.reactivex.Completable

class FlashImp(private val camera: () -> Camera?) : IFlash {

  override fun on(): Completable {
    return Completable.create {
      action("ON")
      it.onComplete()
    }
  }

  override fun off(): Completable {
    return Completable.create {
      action("OFF")
      it.onComplete()
    }
  }

  /**
   * Any string other than "ON" selects off. The camera is fetched on each call, and a null result
   * makes !! throw inside the Completable.
   */
  private fun action(action: String) {
    camera()!!.apply {
      parameters = parameters.apply {
        flashMode = when (action) {
          "ON" -> Camera.Parameters.FLASH_MODE_TORCH
          else -> Camera.Parameters.FLASH_MODE_OFF
        }
      }
    }
  }
}
