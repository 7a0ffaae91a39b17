/*
 * Shows a URL as a QR code beside its text and an optional title. Callers launch it through
 * newIntent. onCreate encodes the url extra into a 500×500 bitmap and binds it, and onDestroy
 * recycles that bitmap, so the field is only usable between those two callbacks.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

import io.fenteno.databinding.PlyActivityTvLinkBinding
import io.fenteno.ext.PLYLogger

class PLYTVLinkActivity: FragmentActivity() {

    private val binding by lazy { PlyActivityTvLinkBinding.inflate(layoutInflater) }

    private lateinit var bitmap: Bitmap

    companion object {
        fun newIntent(context: Context, url: String, title: String?) : Intent {
            return Intent(context, PLYTVLinkActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
        }

        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // A missing url extra becomes an empty string, so the encoder never gets null.
        val url = intent.extras?.getString(EXTRA_URL) ?: ""

        bitmap = generateQRCode(url)
        binding.qrCode.setImageBitmap(bitmap)

        binding.url.text = intent.extras?.getString(EXTRA_URL)
        binding.title.text = intent.extras?.getString(EXTRA_TITLE)
    }

    override fun onDestroy() {
        super.onDestroy()
        bitmap.recycle()
    }

    private fun generateQRCode(text: String): Bitmap {
        val size = 500
        var bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val codeWriter = MultiFormatWriter()
        try {
            // Encoding at the bitmap's own size makes the matrix cells map one-to-one to pixels,
            // with x as the column and y as the row.
            val bitMatrix: BitMatrix = codeWriter.encode(text,
                BarcodeFormat.QR_CODE, size, size)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bmp.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else Color.WHITE)
                }
            }
        } catch (e: Exception) {
            // On failure the untouched bitmap is returned, so the screen shows a blank image
            // instead of crashing.
            PLYLogger.e("Error generating QR Code ${e.message}", e)
        }
        return bmp
    }
}
