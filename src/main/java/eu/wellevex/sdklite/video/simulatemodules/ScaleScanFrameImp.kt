/*
 * Resizes a preview or picture image to a requested size, rounding odd dimensions up to even, and
 * returns it JPEG-compressed at the given quality inside a Single. Each overload turns the image
 * into a Bitmap through its injected mapper, scales it with filtering, and keeps the source
 * rotation.
 */
package eu.wellevex.sdklite.video.simulatemodules

import android.graphics.Bitmap

import eu.wellevex.sdklite.video.domain.IScaleScanFrame
import eu.wellevex.sdklite.video.domain.model.PictureImage
import eu.wellevex.sdklite.video.domain.model.PreviewImage
import eu.wellevex.sdklite.video.domain.model.Size
import eu.wellevex.sdklite.video.domain.model.mapper.Mapper

import io.reactivex.Single

import java.io.ByteArrayOutputStream

internal class ScaleScanFrameImp(private val pictureMapper: Mapper<PictureImage, Bitmap>,
    private val previewMapper: Mapper<PreviewImage, Bitmap>) : IScaleScanFrame {

  override fun run(picture: PreviewImage,
      size: Size,
      quality: Int): Single<PreviewImage> {
    return Single.create {

      // Odd sizes are bumped up by one, so 641 by 480 becomes 642 by 480.
      val width: Int = if (size.width % 2 != 0) {
        size.width + 1
      } else size.width

      val height: Int = if (size.height % 2 != 0) {
        size.height + 1
      } else size.height

      val bitmap = Bitmap.createScaledBitmap((previewMapper.map(picture)), width, height, true)

      val baos = ByteArrayOutputStream()
      // The quality argument goes straight to compress, which takes values from 0 to 100.
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)

      // The reported width and height come from the scaled bitmap, not from the requested size.
      it.onSuccess(PreviewImage(data = baos.toByteArray(), width = bitmap.width,
          height = bitmap.height, rotation = picture.rotation))
    }
  }

  /**
   * Mirrors the PreviewImage overload, but converts through pictureMapper.
   */
  override fun run(picture: PictureImage,
      size: Size,
      quality: Int): Single<PictureImage> {
    return Single.create {

      val width: Int = if (size.width % 2 != 0) {
        size.width + 1
      } else size.width

      val height: Int = if (size.height % 2 != 0) {
        size.height + 1
      } else size.height

      val bitmap = Bitmap.createScaledBitmap((pictureMapper.map(picture)), width, height, true)
      val baos = ByteArrayOutputStream()
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)
      it.onSuccess(PictureImage(data = baos.toByteArray(), width = bitmap.width,
          height = bitmap.height, rotation = picture.rotation))
    }
  }

}
