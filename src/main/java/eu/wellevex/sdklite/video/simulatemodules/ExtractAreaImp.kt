/*
 * Crops a rectangular area out of encoded image bytes and returns the crop re-encoded as JPEG at
 * quality 100, inside a Single. Both overloads run the same steps: bounds checks, decode, crop,
 * compress, then wrap the result with the area's width and height and the source rotation.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import eu.wellevex.sdklite.video.domain.IExtractArea
import eu.wellevex.sdklite.video.domain.model.Area
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage

import io.reactivex.Single

import java.io.ByteArrayOutputStream

class ExtractAreaImp : IExtractArea {

  /**
   * Nothing runs until subscription. An area that leaves the image is reported as an
   * IllegalArgumentException through onError.
   */
  override fun run(picture: PreviewImage,
      area: Area): Single<PreviewImage> {
    return Single.create {

      if (area.x > picture.width || area.x < 0) return@create it.onError(IllegalArgumentException("x out of image"))

      if (area.y > picture.height || area.y < 0) return@create it.onError(IllegalArgumentException("y out of image"))

      // Checks the right edge. With an image width of 640, an area at x 600 with width 50 reaches
      // 650, which is above 640, so it errors.
      if ((area.x + area.width) > picture.width) return@create it.onError(IllegalArgumentException("x out of image"))
      if ((area.y + area.height) > picture.height) return@create it.onError(
          IllegalArgumentException("y out of image"))

      val baos = ByteArrayOutputStream()
      // The crop uses the decoded bitmap's pixels, so the checks above only hold if the image's
      // width and height fields match the decoded size.
      BitmapFactory.decodeByteArray(picture.data, 0,
          picture.data.size).run {
        Bitmap.createBitmap(this, area.x, area.y, area.width, area.height)
      }.compress(Bitmap.CompressFormat.JPEG, 100, baos)
      it.onSuccess(PreviewImage(data = baos.toByteArray(),
          width = area.width,
          height = area.height,
          rotation = picture.rotation))
    }
  }

  /**
   * Mirrors the PreviewImage overload for PictureImage inputs.
   */
  override fun run(picture: PictureImage, area: Area): Single<PictureImage> {
    return Single.create {
      if (area.x > picture.width || area.x < 0) return@create it.onError(IllegalArgumentException("x out of image"))

      if (area.y > picture.height || area.y < 0) return@create it.onError(IllegalArgumentException("y out of image"))

      if ((area.x + area.width) > picture.width) return@create it.onError(IllegalArgumentException("x out of image"))
      if ((area.y + area.height) > picture.height) return@create it.onError(
          IllegalArgumentException("y out of image"))

      val baos = ByteArrayOutputStream()
      BitmapFactory.decodeByteArray(picture.data, 0,
          picture.data.size).run {
        Bitmap.createBitmap(this, area.x, area.y, area.width, area.height)
      }.compress(Bitmap.CompressFormat.JPEG, 100, baos)
      it.onSuccess(PictureImage(data = baos.toByteArray(),
          width = area.width,
          height = area.height,
          rotation = picture.rotation))
    }
  }
}
