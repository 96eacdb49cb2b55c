package com.welnolin.idcheckio.sdk.service.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService.writeLog

import java.util.Arrays

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NfcService(private val activity: Activity, private val mCallback: INfcCallback) {

    companion object {
        private const val TAG = "NfcService"

        private const val ISO_DEP = "android.nfc.tech.IsoDep"
        private const val MIME_TEXT_PLAIN = "text/plain"
    }

    private var mNfcAdapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity.applicationContext)
    private var isoDep: IsoDep? = null

    fun start() {
        writeLog(TAG, "start()", EnumLogLevel.DEBUG)

        // A non-null isoDep means a tag is already held, so dispatch is not enabled again until
        // stop() clears it.
        if (mNfcAdapter != null && isoDep == null) {
            // SINGLE_TOP makes the tag intent reach the running activity instead of starting a new
            // instance.
            val pendingIntent = PendingIntent
                .getActivity(
                    activity.applicationContext,
                    0,
                    Intent(activity.applicationContext, activity.javaClass).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    // Mutable: the system fills the tag into this intent (required from Android 12).
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                )

            // Declare intent filters to handle the intents that the developer wants to intercept
            val intentFiltersArray = arrayOf(IntentFilter().apply {
                addAction(NfcAdapter.ACTION_TECH_DISCOVERED)
                addCategory(Intent.CATEGORY_DEFAULT)
                try {
                    addDataType(MIME_TEXT_PLAIN)
                } catch (e: IntentFilter.MalformedMimeTypeException) {
                    throw RuntimeException("Check your mime type.")
                }
            })

            // Only interested in getting IsoDep information, so only specify isoDep
            val techListsArray = arrayOf(arrayOf(ISO_DEP))

            mNfcAdapter?.let {
                it.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techListsArray)
            }
        }
    }

    fun stop() {
        writeLog(TAG, "stop()", EnumLogLevel.DEBUG)

        close()

        mNfcAdapter?.let {
            it.disableForegroundDispatch(activity)
        }

        isoDep = null
    }

    fun handleIntent(intent: Intent) {
        writeLog(TAG, "handleIntent()", EnumLogLevel.DEBUG)

        // Parse the intent
        if (NfcAdapter.ACTION_TECH_DISCOVERED == intent.action) {
            val tagFromIntent = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)!!

            for (tech in tagFromIntent.techList) {
                if (tech == ISO_DEP) {
                    // IsoDep is used to communicate with ISO-DEP compatible tags.
                    isoDep = IsoDep.get(tagFromIntent)
                    isoDep?.let {
                        // Type A cards report historical bytes and type B cards a higher-layer
                        // response, and each getter is null for the other type, so whichever is
                        // present is passed on.
                        var historicalBytes = it.historicalBytes ?: it.hiLayerResponse
                        // Timeout is in milliseconds and is set before connect() so it applies to
                        // every exchange on this tag.
                        it.timeout = 5000
                        writeLog(TAG, "Tag : ${isoDep?.tag.toString()}", EnumLogLevel.DEBUG)
                        writeLog(TAG, "Data : ${historicalBytes?.let{bytes -> Arrays.toString(bytes)} ?: "null"}", EnumLogLevel.DEBUG)

                        connect(historicalBytes!!)
                    }
                }
            }
        }
    }

    private fun connect(historicalBytes: ByteArray) {
        writeLog(TAG, "connect()", EnumLogLevel.DEBUG)

        // A tag taken away while connecting makes connect() throw: that is logged, and nothing is
        // reported, so the next tag held to the phone is read.
        val job = GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            writeLog(TAG, "connect() failed", EnumLogLevel.ERROR, e as? Exception)
        }) {
            writeLog(TAG, "doConnect()", EnumLogLevel.VERBOSE)
            isoDep?.connect()
        }

        // Runs once the connect job ends, on the thread that finished it rather than the main
        // thread; only a connected tag is reported.
        job.invokeOnCompletion { cause ->
            if (cause == null) mCallback.onIntentParsed(historicalBytes)
        }
    }

    fun close() {
        writeLog(TAG, "close()", EnumLogLevel.DEBUG)

        // The tag is taken now: stop() clears isoDep before this coroutine runs.
        val tag = isoDep
        GlobalScope.launch(Dispatchers.IO) {
            tag?.close()
        }
    }

    suspend fun transceive(byteArray: ByteArray?): ByteArray? {
        writeLog(TAG, "transceive()", EnumLogLevel.DEBUG)

        // IsoDep I/O blocks, so the exchange runs on the IO dispatcher while the caller suspends.
        val result = GlobalScope.async {
            withContext(Dispatchers.IO) {
                doTransceive(byteArray)
            }
        }
        return result.await()
    }

    fun doTransceive(apdu: ByteArray?): ByteArray? {
        var responseAPDU: ByteArray? = null
        // Without a connected tag this returns null rather than throwing.
        if (isoDep != null && isoDep!!.isConnected) {
            writeLog(TAG, "doTransceive()", EnumLogLevel.VERBOSE)
            responseAPDU = isoDep?.transceive(apdu)
        }
        return responseAPDU
    }
}
