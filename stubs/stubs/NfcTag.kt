// Stand-in for an NFC tag, a device that can't be had here: the tag as Android hands it to an
// activity (the discovery intent with EXTRA_TAG and EXTRA_NDEF_MESSAGES), and the tag service
// behind Ndef.get(tag), which keeps what is written so that it can be read back.
package stubs

import android.content.Intent
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Parcelable

class NfcTag(id: ByteArray, var message: NdefMessage? = null) : INfcTag.Stub() {
    private val ndefExtras = Bundle().apply {
        putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 888)
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE)
        putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
    }
    // Robolectric's shadow of connect() only flips a flag: the tag is held connected to NDEF here,
    // as connect() would leave it, so that Ndef's checks pass.
    val tag = Tag(id, intArrayOf(TagTechnology.NDEF), arrayOf(ndefExtras), 1, 0L, this)
        .apply { setConnectedTechnology(TagTechnology.NDEF) }

    /**
     * What foreground dispatch delivers: a text/plain message matches the NDEF filter, anything
     * else arrives as a discovered tag, its message (if any) attached.
     */
    fun discovered(): Intent {
        val text = message?.records?.firstOrNull()?.toMimeType() == "text/plain"
        return Intent(if (text) NfcAdapter.ACTION_NDEF_DISCOVERED else NfcAdapter.ACTION_TAG_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, tag)
            .putExtra(NfcAdapter.EXTRA_ID, tag.id)
            .apply { message?.let { putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf<Parcelable>(it)) } }
    }

    override fun connect(nativeHandle: Int, technology: Int) = SUCCESS
    override fun reconnect(nativeHandle: Int) = SUCCESS
    override fun getTechList(nativeHandle: Int) = intArrayOf(TagTechnology.NDEF)
    override fun isNdef(nativeHandle: Int) = true
    override fun isPresent(nativeHandle: Int) = true
    override fun ndefRead(nativeHandle: Int) = message
    override fun ndefWrite(nativeHandle: Int, msg: NdefMessage): Int {
        message = msg
        return SUCCESS
    }
    override fun ndefIsWritable(nativeHandle: Int) = true
    override fun canMakeReadOnly(ndefType: Int) = false
    override fun ndefMakeReadOnly(nativeHandle: Int) = UNSUPPORTED
    override fun formatNdef(nativeHandle: Int, key: ByteArray) = UNSUPPORTED
    override fun transceive(nativeHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult? = null
    override fun rediscover(nativeHandle: Int) = tag
    override fun setTimeout(technology: Int, timeout: Int) = SUCCESS
    override fun getTimeout(technology: Int) = 0
    override fun resetTimeouts() {}
    override fun getMaxTransceiveLength(technology: Int) = 0
    override fun getExtendedLengthApdusSupported() = false
    override fun isTagUpToDate(cookie: Long) = true

    private companion object {
        const val SUCCESS = 0
        const val UNSUPPORTED = -5
    }
}
