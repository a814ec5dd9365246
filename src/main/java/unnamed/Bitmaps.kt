/*
 * Decodes, crops, rotates, flips, resizes and saves images, taken from content uris or from
 * bitmaps in memory. BitmapDecoder does the pixel work: decode samples a uri down by a power of
 * two, rescales the crop points to the decoded size and passes them to fromBitmap, which trims the
 * crop box to a fixed ratio, clips it to the image and applies rotation and flip in one
 * createBitmap; resize then fits or stretches the result. Crop points are flat x,y pairs in pixels
 * of the original image. BitmapLoadTask and BitmapDecodeTask carry a request's parameters and hand
 * outcomes to a listener, while ImageLoadTask loads a whole image and BitmapTransform crops it
 * afterwards.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.InputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * NONE keeps the bitmap as it is, RESIZE_INSIDE only shrinks and keeps the aspect ratio,
 * RESIZE_EXACT stretches to exactly the requested width and height.
 */
internal enum class ResizeOptions { NONE, RESIZE_INSIDE, RESIZE_EXACT }

/**
 * sampleSize is the inSampleSize used to decode, 1 when no sampling took place.
 */
internal class DecodedBitmap(val bitmap: Bitmap, val sampleSize: Int)

internal class CropOutcome(val bitmap: Bitmap?, val uri: Uri?, val error: Exception?, val sampleSize: Int)

/**
 * originalWidth and originalHeight give the full image size that cropPoints refer to, even when
 * the pixels come from a smaller sampled decode.
 */
internal class BitmapLoadTask(
    val context: Context,
    val uri: Uri?,
    val bitmap: Bitmap?,
    val cropPoints: FloatArray,
    val degreesRotated: Int,
    val originalWidth: Int, val originalHeight: Int,
    val fixAspectRatio: Boolean, val aspectRatioX: Int, val aspectRatioY: Int,
    val requestedWidth: Int, val requestedHeight: Int,
    val flipHorizontally: Boolean, val flipVertically: Boolean,
    val resizeOptions: ResizeOptions,
    private val listener: (CropOutcome) -> Unit,
) {
    /**
     * Calls the listener at once on the calling thread.
     */
    fun postResult(outcome: CropOutcome) = listener(outcome)

    /**
     * Writes a JPEG at quality 90 to a new uniquely named file in the cache folder and posts it
     * with the given sample size; a null bitmap throws after the file has been created, and use
     * closes the stream even if compress throws.
     */
    suspend fun saveCroppedBitmap(bitmap: Bitmap?, result: DecodedBitmap) {
        val file = File.createTempFile("cropped", ".jpg", context.cacheDir)
        file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        postResult(CropOutcome(bitmap, Uri.fromFile(file), null, result.sampleSize))
    }
}

internal class BitmapDecodeTask(
    val context: Context,
    val uri: Uri,
    val requestedWidth: Int, val requestedHeight: Int,
    private val listener: (BitmapResult) -> Unit,
) {
    fun postResult(result: BitmapResult) = listener(result)
}

internal class BitmapOrientation(val bitmap: Bitmap?, val degrees: Int, val flipHorizontally: Boolean, val flipVertically: Boolean)

internal class BitmapResult(
    val uri: Uri,
    val bitmap: Bitmap?,
    val sampleSize: Int,
    val degrees: Int, val flipHorizontally: Boolean, val flipVertically: Boolean,
    val error: Exception?,
)

/**
 * The android.media ExifInterface stream constructor needs API 24.
 */
internal class ExifReader(stream: InputStream) {
    private val exif = ExifInterface(stream)

    /**
     * The default comes first, unlike getAttributeInt, and is returned when the tag is absent or
     * not a whole number.
     */
    fun readInt(default: Int, tag: String) = exif.getAttributeInt(tag, default)
}

internal object BitmapDecoder {
    /**
     * Example: a 100x60 image, points (25,0) and (100,60), 20x20 requested: the box is 75x60, so
     * the decode targets 26x20 and picks sample 2, giving 50x30; the points halve to 12.5..50 by
     * 0..30, and rounding yields a 37x30 crop. A box of zero width makes the float division
     * infinite, toInt clamps it to Int.MAX_VALUE, and the decode is not sampled.
     */
    fun decode(
        context: Context,
        uri: Uri,
        points: FloatArray,
        degrees: Int,
        originalWidth: Int, originalHeight: Int,
        fixAspectRatio: Boolean, aspectRatioX: Int, aspectRatioY: Int,
        requestedWidth: Int, requestedHeight: Int,
        flipHorizontally: Boolean, flipVertically: Boolean,
    ): DecodedBitmap {
        val box = bounds(points)
        // Sampled only so far that the cropped part keeps the requested size
        val width = (requestedWidth * originalWidth / box.width()).toInt()
        val sampled = decodeSampled(context, uri, width, (requestedHeight * originalHeight / box.height()).toInt())
        // Taken from the decoded bitmap's own size rather than from sampleSize; even indices are x
        // and scale by scaleX, odd ones by scaleY.
        val scaleX = sampled.bitmap.width / originalWidth.toFloat()
        val scaleY = sampled.bitmap.height / originalHeight.toFloat()
        val scaled = FloatArray(points.size) { points[it] * if (it % 2 == 0) scaleX else scaleY }
        val cropped = fromBitmap(
            sampled.bitmap, scaled, degrees, fixAspectRatio, aspectRatioX, aspectRatioY, flipHorizontally, flipVertically
        )
        // Reports the decode's sample size, since fromBitmap always reports 1.
        return DecodedBitmap(cropped.bitmap, sampled.sampleSize)
    }

    fun fromBitmap(
        bitmap: Bitmap,
        points: FloatArray,
        degrees: Int,
        fixAspectRatio: Boolean, aspectRatioX: Int, aspectRatioY: Int,
        flipHorizontally: Boolean, flipVertically: Boolean,
    ): DecodedBitmap {
        val box = bounds(points)
        // Trims the too-long side equally from both ends: a 75x60 box at 1:1 loses 7.5 on the left
        // and right and becomes 60x60, while a 40x60 box loses 10 at the top and bottom and
        // becomes 40x40.
        if (fixAspectRatio) {
            val ratio = aspectRatioX.toFloat() / aspectRatioY
            if (box.width() > box.height() * ratio) {
                box.inset((box.width() - box.height() * ratio) / 2, 0f)
            } else {
                box.inset(0f, (box.height() - box.width() / ratio) / 2)
            }
        }
        val rect = Rect()
        box.round(rect)
        // Clips to the bitmap; a box wholly outside it makes intersect return false and leave the
        // rect unchanged, and createBitmap then throws IllegalArgumentException.
        rect.intersect(0, 0, bitmap.width, bitmap.height)
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        // postScale after postRotate, so flips act on the turned image: createBitmap shifts the
        // result into positive coordinates, so a 75x60 crop turned by 90 comes out 60x75 before
        // its rows are mirrored.
        matrix.postScale(if (flipHorizontally) -1f else 1f, if (flipVertically) -1f else 1f)
        val cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true)
        return DecodedBitmap(cropped, 1)
    }

    fun resize(bitmap: Bitmap?, width: Int, height: Int, options: ResizeOptions): Bitmap? {
        // A null bitmap, a non-positive size or NONE gives back the input object itself.
        if (bitmap == null || width <= 0 || height <= 0 || options == ResizeOptions.NONE) return bitmap
        if (options == ResizeOptions.RESIZE_EXACT) return Bitmap.createScaledBitmap(bitmap, width, height, true)
        // Capped at 1 so the image is never enlarged: 60x75 into 30x30 gives min(0.5, 0.4) = 0.4
        // and so 24x30.
        val scale = min(1f, min(width / bitmap.width.toFloat(), height / bitmap.height.toFloat()))
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt(), true)
    }

    /**
     * Two passes, each on a freshly opened stream, as the first consumes its own: the bounds pass
     * only fills outWidth and outHeight. sampleSize doubles while the next halving still meets
     * both targets, so 100x60 against 40x25 stops at 2 (50x30, since 25 < 40); non-positive
     * targets keep it at 1, and a stream that cannot be decoded ends in the IllegalStateException
     * below.
     */
    fun decodeSampled(context: Context, uri: Uri, width: Int, height: Int): DecodedBitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        var sampleSize = 1
        while (width > 0 && height > 0 &&
            options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height
        ) {
            sampleSize *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalStateException("Failed to decode image: $uri")
        return DecodedBitmap(bitmap, sampleSize)
    }

    /**
     * Smallest box around all the points: (25,0),(100,60) gives 25..100 by 0..60; an empty array
     * makes min throw NoSuchElementException.
     */
    private fun bounds(points: FloatArray): RectF {
        val xs = points.filterIndexed { i, _ -> i % 2 == 0 }
        val ys = points.filterIndexed { i, _ -> i % 2 == 1 }
        return RectF(xs.min(), ys.min(), xs.max(), ys.max())
    }
}

internal class CropResult(val bitmap: Bitmap?, val error: CodedException?)

internal class ActivityAlreadyStarted(message: String?, cause: Throwable?) : Exception(message, cause)

internal class ImageLoadTask(private val context: Context, private val uri: Uri) {
    /**
     * Decodes at full size; data that is not an image gives a null bitmap with no error, as
     * decodeStream returns null instead of throwing, while a thrown error such as a missing file
     * becomes E_LOAD_IMAGE.
     */
    fun load(): CropResult = try {
        CropResult(context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }, null)
    } catch (e: Exception) {
        CropResult(null, CodedException("E_LOAD_IMAGE", "Failed to load image: $uri", e))
    }
}

internal class BitmapTransform(private val cropPoints: FloatArray) {
    /**
     * No rotation, no flip and no fixed ratio, with the points in the bitmap's own pixels:
     * (25,0),(100,60) on a 100x60 bitmap leaves a 75x60 crop.
     */
    fun transform(bitmap: Bitmap) =
        BitmapDecoder.fromBitmap(bitmap, cropPoints, 0, false, 1, 1, false, false).bitmap
}
