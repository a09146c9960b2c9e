package app.ble.lock

import android.annotation.SuppressLint
import java.util.ArrayList
import w.i0_2
import w.q1_2
import y6.b_2
import y6.c_2

class BarcodeAnalyzer(l: ((String) -> Unit)?) : i0_2.a_2 {
    // 0 selects all barcode formats
    private val scanner = b_2.a_2().b(0).a()
    private val listeners = ArrayList<(String) -> Unit>().apply { l?.let { add(it) } }

    @SuppressLint("UnsafeOptInUsageError")
    override fun a(imageProxy: q1_2) {
        val mediaImage = imageProxy.s0()
        if (mediaImage != null) {
            val image = d7.a_2.c(mediaImage, imageProxy.g0().c())
            val client = c_2.a(scanner)
            client.q(image)
                .addOnSuccessListener { barcodes ->
                    for (barcode in barcodes) for (l in listeners) l(barcode.e())
                    imageProxy.close()
                }
                .addOnFailureListener {
                    imageProxy.close()
                }
        }
    }
}
