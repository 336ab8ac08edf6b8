/*
 * An activity base class that receives NFC tags in the foreground while it is resumed, turns the
 * first NDEF message of a tag into text, and writes a URI record or an empty text record back to
 * the last tag seen. onCreate fetches the adapter, onResume builds the pending intent and filters
 * and enables foreground dispatch, and onPause disables it again. Between those, onNewIntent
 * stores the tag in nowTag and hands three values to the callback set by initialization: the id
 * taken from the text, the tag UID in hex, and the raw text. writeText and clearTag only act once
 * a tag has arrived through onNewIntent, and they leave any write failure in anyException.
 */
package com.app.knowme.helpers

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.app.knowme.getIdFromUrl
import com.app.knowme.R
import com.app.knowme.callbacks.CallBacks
import com.google.android.material.snackbar.Snackbar

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

@Suppress("DEPRECATION")
open class NfcModule : AppCompatActivity() {
    var locale: Locale? = null
    /**
     * Prefix that createTextMessage puts before every record it writes to a tag.
     */
    private val URL: String = "https://" + Conts.USER_URL
    var mainContainer: View? = null
    var nfcAdapter: NfcAdapter? = null
    var nfcPendingIntent: PendingIntent? = null
    lateinit var intentFiltersArray: Array<IntentFilter>
    /**
     * Last tag delivered by onNewIntent, and the target of every write; this class never resets it
     * to null, so it still points at a tag that has left the field.
     */
    private var nowTag: Tag? = null
    var nfcCallBack: CallBacks.NfcCallBack? = null
    /**
     * Failure of the last write or clear; it is set back to null once connect succeeds, so
     * subclasses can read it after writeText or clearTag.
     */
    var anyException: Exception? = null
    /**
     * Id parsed from the last tag that was read; each ACTION_TAG_DISCOVERED resets it first, so a
     * tag without messages reports null.
     */
    private var oldString: String? = null

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; bytes 0x04 and 0xA1 give
     * "04A1", and an empty array gives "".
     */
    private fun getHexStringFromByteArray(inArray: ByteArray): String {
        val hex = arrayOf(
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "A",
            "B",
            "C",
            "D",
            "E",
            "F"
        )

        var outStr = ""

        for (i in inArray) {
            // Masking with 0xff turns a negative Byte such as -95 into 161, so both nibbles index
            // 0..15.
            val value = i.toInt() and 0xff

            outStr += hex[value shr 4 and 0x0f]
            outStr += hex[value and 0x0f]
        }

        return outStr
    }

    /**
     * Must be called before a tag arrives, because onNewIntent calls the callback with ?. and
     * drops results while it is unset.
     */
    protected fun initialization(nfcCallBack: CallBacks.NfcCallBack) {
        this.nfcCallBack = nfcCallBack
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    /**
     * The intent and filters are rebuilt on every resume, and dispatch must be enabled only while
     * the activity is resumed.
     */
    override fun onResume() {
        super.onResume()

        try {
            // The intent targets the concrete subclass with SINGLE_TOP, so tags come back to this
            // running instance through onNewIntent instead of starting a new one.
            val nfcIntent = Intent(this, javaClass)
            nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            locale = Locale.getDefault()
            nfcPendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0)
            val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
            val tech = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
            val tag = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
            val changeAdapter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
            try {
                // addDataType declares a checked MalformedMimeTypeException, which is why it has
                // its own catch.
                ndef.addDataType("text/plain")
                intentFiltersArray = arrayOf(ndef, tech, tag, changeAdapter)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // getDefaultAdapter gave null on a device without NFC, and then dispatch is simply not
            // enabled.
            if (nfcAdapter != null)
                nfcAdapter?.enableForegroundDispatch(this, nfcPendingIntent, intentFiltersArray, null)
        } catch (e: Exception) {
        }
    }

    /**
     * Foreground dispatch has to be switched off before the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()

        try {
            if (nfcAdapter != null)
                nfcAdapter?.disableForegroundDispatch(this)
        } catch (e: Exception) {

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        try {
            // In this branch URI records are decoded with toUri, and the callback runs even when
            // the tag has no NDEF messages.
            if (NfcAdapter.ACTION_TAG_DISCOVERED == intent.action) {
                val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
                val parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                // A missing tag or id throws here, and the outer catch drops the intent without
                // any callback.
                val uid = tag!!.id!!
                val hex = getHexStringFromByteArray(uid)
                nowTag = tag
                oldString = null

                var stringToReturn: String? = null

                // Only the first message is read, and the non-empty records are joined with no
                // separator.
                if (parcelables != null) {
                    val inNdefMessage = parcelables.map { it as NdefMessage }
                    if (inNdefMessage.isNotEmpty()) {
                        val sb = StringBuilder()
                        val msg1 = inNdefMessage[0]
                        val records = msg1.records
                        for (r in records) {
                            if (r.payload.isNotEmpty()) {
                                // A URI record, as the app writes, starts with a prefix code, not a text status byte.
                                sb.append(if (r.type.contentEquals(NdefRecord.RTD_URI)) r.toUri() else readPayload(r.payload))
                            }
                        }
                        stringToReturn = sb.toString()
                        oldString = getIdFromUrl(stringToReturn)
                    }
                }

                nfcCallBack?.call(oldString, hex, stringToReturn)
            } else if (NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action) {
                // In this branch every non-empty record is decoded as a text payload, URI records
                // included, and the callback runs only when at least one message exists.
                nowTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                val uid = nowTag?.id
                val uidString = getHexStringFromByteArray(uid!!)
                val parcelables = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
                if (parcelables != null) {
                    val inNdefMessage = parcelables.map { it as NdefMessage }
                    if (inNdefMessage.isNotEmpty()) {
                        val sb = StringBuilder()
                        val msg1 = inNdefMessage[0]
                        val records = msg1.records
                        for (r in records) {
                            val payload = r.payload
                            if (payload.isNotEmpty()) sb.append(readPayload(payload))
                        }
                        val stringMsg = sb.toString()
                        oldString = getIdFromUrl(stringMsg)
                        nfcCallBack?.call(oldString, uidString, stringMsg)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Needs a tag from onNewIntent; without one, it shows an error snackbar in the R.id.container
     * layout.
     */
    protected fun writeText(text: String) {
        if (nowTag == null) {
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), R.string.error, Snackbar.LENGTH_SHORT).show()
        } else {
            writeTextToTag(nowTag!!, text)
        }
    }

    protected fun clearTag() {
        if (nowTag == null) {
            Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), R.string.error, Snackbar.LENGTH_SHORT).show()
        } else {
            try {
                Snackbar.make(
                    findViewById<CoordinatorLayout>(R.id.container),
                    R.string.not_remove_if_writing,
                    Snackbar.LENGTH_SHORT
                ).show()
                // Ndef.get gives null for a tag without NDEF support; connect then throws, and the
                // outer catch ends the call.
                val ndef = Ndef.get(nowTag)
                try {
                    ndef.connect()
                    anyException = null
                    // The payload is status byte 0x02 followed by "en" and no text; readPayload
                    // takes offset 3 and length 3-2-1=0, so the tag later reads as "".
                    val textRecord = NdefRecord.createTextRecord("en", "")
                    ndef.writeNdefMessage(NdefMessage(arrayOf(textRecord)))
                    ndef.close()
                } catch (e: IOException) {
                    anyException = e
                    e.printStackTrace()
                    ndef.close()
                } catch (e: FormatException) {
                    anyException = e
                    e.printStackTrace()
                    ndef.close()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Writes URL followed by text as a single URI record, closing the connection on both the
     * success and failure paths.
     */
    private fun writeTextToTag(myTag: Tag, text: String) {
        try {
            Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.container),
                R.string.not_remove_if_writing,
                Snackbar.LENGTH_SHORT
            ).show()
            val ndef = Ndef.get(myTag)
            try {
                ndef.connect()
                anyException = null
                val message = createTextMessage(text)
                ndef.writeNdefMessage(message)
                ndef.close()
            } catch (e: IOException) {
                anyException = e
                e.printStackTrace()
                ndef.close()
            } catch (e: FormatException) {
                anyException = e
                e.printStackTrace()
                ndef.close()
            }
        } catch (e: Exception) {
            // No NDEF on the tag, or no message to write: nothing was written.
            anyException = e
        }
    }

    private fun createTextMessage(record: String): NdefMessage? {
        try {
            val text = URL + record
            val textRecord = NdefRecord.createUri(text)
            return NdefMessage(
                arrayOf(textRecord)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Decodes an NDEF text payload, which is a status byte, then the language code, then the text.
     * Callers skip empty payloads because pl[0] needs at least one byte.
     */
    private fun readPayload(pl: ByteArray): String? {
        // Bit 7 of the status byte picks the encoding; for payload 02 'e' 'n' 'h' 'i' it is clear,
        // so UTF-8 is used.
        val textEncoding: String = if (Tools.bitAnd(pl[0], 128) == 0) {
            "UTF-8"
        } else {
            "UTF-16"
        }


        // The low six bits give the language code length, here 2, so the text starts at offset 3
        // and is 5-2-1=2 bytes long: "hi".
        val languageCodeLength: Int = (pl[0].toInt() and 0x3F)

        var nfcText: String? = null
        try {
            nfcText = String(
                pl, languageCodeLength + 1, pl.size - languageCodeLength - 1, Charset.forName(
                    textEncoding
                )
            )
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return nfcText
    }
}
