/*
 * Supplies the native licence module with what it reads from the app and the device, and gives it
 * a key-value store. Every stored value lives in one JSON object: storeValue and retrieveValue
 * each reread it from StorageUtils, and storeValue writes the whole object back.
 * sendToLicenseServer posts the module's parameters as plain text and returns the response body.
 * The identity getters fall back to empty strings where the device gives nothing.
 */
package com.welnolin.idcheckio.sdk.service.security

import android.app.Activity
import android.content.pm.PackageManager
import com.welnolin.android.mss.MSSInterface
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.DeviceUtils
import com.welnolin.idcheckio.sdk.utils.StorageUtils
import com.welnolin.idcheckio.sdk.utils.StringUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.security.MessageDigest

/**
 * What the native licence module (MSSecurity) asks of the application: the signed licence, the
 * application and device identity, a store for its state and the round trip to the licence server.
 * The state is kept as one JSON object under StorageUtils' licence entry ("mssStore"), which an
 * environment switch clears. The licence server URL comes from the system property
 * idcheckio.license.url.
 */
class SecurityService(private val signedLicense: String, private val activity: Activity) : MSSInterface {

    override fun storeValue(key: String, value: String) {
        // Read, change and write back the whole object: other keys are kept and the same key is
        // overwritten.
        val store = readStore().put(key, value)
        StorageUtils.setStringParameter(activity, StorageUtils.LICENCE_KEY, store.toString())
    }

    /**
     * Null when the key was never stored.
     */
    override fun retrieveValue(key: String): String? = readStore().optString(key, null)

    override fun getBaseLicenceFile(): String = signedLicense

    override fun getApplicationID(): String = activity.packageName

    override fun sendToLicenseServer(parameters: String): String {
        // Without the system property the call throws IOException before any request is made.
        val url = System.getProperty(LICENSE_URL_PROPERTY) ?: throw IOException("No licence server set ($LICENSE_URL_PROPERTY)")
        val request = Request.Builder().url(url).post(parameters.toRequestBody("text/plain".toMediaType())).build()
        // Blocking call on the caller's thread; use closes the response on every path.
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Licence server answered ${response.code}")
            // An empty body gives an empty string.
            return response.body?.string() ?: ""
        }
    }

    /** SHA-1 of the application's signing certificate, "" when the package has none. */
    override fun getCertificateHash(): String {
        @Suppress("DEPRECATION")
        val signature = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
            .signatures?.firstOrNull() ?: return ""
        return StringUtils.byte2HexFormatted(MessageDigest.getInstance("SHA-1").digest(signature.toByteArray()))
    }

    override fun getInstallationUID(): String =
        StorageUtils.getStringParameter(activity, StorageUtils.PHONE_INSTALLATION_UID, "") ?: ""

    /**
     * Empty when DeviceUtils returns no IMEI.
     */
    override fun getPhoneUID(): String = DeviceUtils.getIMEI(activity) ?: ""

    override fun getBuildInformation(): String = ""

    override fun getPhoneModel(): String = with(DeviceUtils) {
        "$manufacturerName $deviceName $modelName $productName $serialNumber"
    }

    override fun getPhoneOSVersion(): String = with(DeviceUtils) {
        "Android $releaseVersion (API $sdkVersion) ($osVersion)"
    }

    override fun getPhoneProcessorInfos(): String = with(DeviceUtils) {
        "$cpuAbi1 $cpuAbi2\n${readCPUinfo()}"
    }

    override fun log(tag: String, message: String) {
        LoggingService.writeLog(tag, message, EnumLogLevel.DEBUG)
    }

    override fun getExtraInformations(): HashMap<String, String> = HashMap()

    override fun getSDKname(): String = activity.resources.getString(R.string.idcheckio_sdk_name)

    override fun getSDKversion(): String = Idcheckio.sdkVersion

    private fun readStore(): JSONObject {
        val stored = StorageUtils.getStringParameter(activity, StorageUtils.LICENCE_KEY, "")
        // Blank or missing storage starts an empty object; stored text that is not valid JSON
        // makes the JSONObject constructor throw JSONException.
        return if (stored.isNullOrBlank()) JSONObject() else JSONObject(stored)
    }

    companion object {
        private const val LICENSE_URL_PROPERTY = "idcheckio.license.url"
    }
}
