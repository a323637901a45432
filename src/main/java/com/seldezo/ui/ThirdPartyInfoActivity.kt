/*
 * Shows an acknowledgements screen made of a localized intro followed by one block per license.
 * Each block has a bold name heading and the text read from that license's asset path. The title
 * comes from the language manager, the home button closes the screen, and each resume records a
 * screen view.
 */
package com.seldezo.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MenuItem
import android.widget.TextView
import app.chat.AppServices
import app.core2.AppState
import com.ibnux.banten.R

class ThirdPartyInfoActivity : SeldezoActivity() {
    /**
     * Builds all the text in one SpannableStringBuilder, with license blocks in array order.
     */
    override fun onLoaded() {
        val textFormatter = AppState.getLanguageManager()
        setTitle(textFormatter.lookupString("options_third_party_info"))
        val sb = SpannableStringBuilder()
        sb.append(textFormatter.lookupString("third_party_info_text"))
        for (lic in thirdPartyLicenses) {
            val start = sb.length
            // The bold span starts before the three newlines and ends after the name's own
            // newline. At length 10 with "Opus", it covers 10 to 18. INCLUSIVE_EXCLUSIVE keeps the
            // license text appended next outside the span.
            sb.append("\n\n\n").append(lic[0]).append("\n")
            sb.setSpan(StyleSpan(Typeface.BOLD), start, sb.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // A null result from the asset read leaves the heading with no body.
            UiUtils.readAssetText(lic[1], 0)?.let { sb.append(it) }
        }
        findViewById<TextView?>(R.id.thirdPartyInfoText)?.text = sb.subSequence(0, sb.length)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_party_info)
        onLoaded()
    }

    /**
     * Only the home/up item is handled; every other item returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        AppServices.getLogger().trackScreen("/Acknowledgements", null)
    }

    companion object {
        /**
         * Each entry is a display name followed by an asset path; onLoaded reads indexes 0 and 1.
         */
        private val thirdPartyLicenses: Array<Array<String>> = arrayOf(
            arrayOf("Opus", "lic/opus"),
            arrayOf("OpenSSL", "lic/openssl"),
            arrayOf("ZXing and android-quick-response-code", "lic/qrcode"),
            arrayOf("SoundTouch", "lic/soundtouch"),
            arrayOf("WebRTC", "lic/webrtc"),
            arrayOf("RNNoise", "lic/rnnlib"),
            arrayOf("SpeexDSP", "lic/speexdsp"))
    }
}
