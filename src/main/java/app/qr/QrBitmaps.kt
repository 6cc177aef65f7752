/*
 * Encodes the text with ZXing into a 512 by 512 bit matrix and copies it row by row into an ARGB
 * bitmap, with set bits black and clear bits white.
 */
package app.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/** Draws a text as a black-on-white QR code. */
object QrBitmaps {
    fun create(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        // The index is row-major: index % width is x and index / width is y, so with width 512
        // index 1025 is x 1, y 2.
        val pixels = IntArray(matrix.width * matrix.height) { index ->
            if (matrix.get(index % matrix.width, index / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
