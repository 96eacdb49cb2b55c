/*
 * Reads device identity and hardware details from android.os.Build, system properties, the
 * telephony service, secure settings and /proc/cpuinfo, and exposes them as static helpers.
 * getDeviceInfo formats them as a multi-line log text, while getDeviceParameters packs them, with
 * app and SDK details, into a DeviceParameters protobuf builder. The getters read their source
 * again on every call, so nothing is cached. The phone UID comes from getIMEI, which prefers the
 * IMEI and falls back to the Android ID, and the processor field joins the two ABI names with the
 * raw cpuinfo text.
 */
package com.welnolin.idcheckio.sdk.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.protobuf.zmqpb.ZmqProtobuf
import java.io.IOException
import kotlin.text.Charsets

/**
 *
 * DeviceUtils is an utils class use to get name of smartphone
 * and name of those manufacturer.
 *
 * @see StorageUtils
 */
@SuppressLint("HardwareIds")
internal class DeviceUtils private constructor() {

    companion object {

        private const val TAG = "DeviceUtils"

        /**
         * Build.CPU_ABI and CPU_ABI2 are read on each access, and both feed the info text and the
         * processor field.
         */
        val cpuAbi1: String
            get() = android.os.Build.CPU_ABI

        val cpuAbi2: String
            get() = android.os.Build.CPU_ABI2

        /**
         * Every entry ends with a newline, and the API line joins the release and SDK level with "
         * : ", for example "api level = 6.0 : 23".
         */
        fun getDeviceInfo(): String {
            val deviceInfoBuilder = StringBuilder("[device info]").append("\n")
            deviceInfoBuilder.append("os version = ").append(osVersion).append("\n")
            deviceInfoBuilder.append("api level = ").append(releaseVersion).append(" : ")
                    .append(sdkVersion).append("\n")
            deviceInfoBuilder.append("manufacturer = ").append(manufacturerName).append("\n")
            deviceInfoBuilder.append("device = ").append(deviceName).append("\n")
            deviceInfoBuilder.append("model = ").append(modelName).append("\n")
            deviceInfoBuilder.append("product = ").append(productName).append("\n")
            deviceInfoBuilder.append("serial number = ").append(serialNumber).append("\n")
            deviceInfoBuilder.append("user = ").append(user).append("\n")
            deviceInfoBuilder.append("CPU_ABI = ").append(cpuAbi1).append("\n")
            deviceInfoBuilder.append("CPU_ABI 2 = ").append(cpuAbi2).append("\n")

            return deviceInfoBuilder.toString()
        }

        val deviceName: String
            get() = android.os.Build.DEVICE

        fun getDeviceParameters(context: Context): ZmqProtobuf.DeviceParameters.Builder {
            // With no package manager, the ?. call yields null, so appVersionName stays null and
            // no version text is built.
            val packageInfo = context.packageManager?.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
            var appVersionName: String? = null
            if (packageInfo != null) {
                appVersionName = packageInfo.versionName + " (" + packageInfo.versionCode + ")"
            }

            // Gather device parameters
            val deviceParams = ZmqProtobuf.DeviceParameters.newBuilder()
                    .setPhoneUID(getIMEI(context) ?: "")
                    .setInstallationUID(StorageUtils.getStringParameter(context, StorageUtils.PHONE_INSTALLATION_UID, ""))
                    /* <application id> will be something like : 'com.welnolin.idcheckio.app" */
                    .setApplicationId(context.applicationContext.packageName)
                    /* <application version> will be something like : '2.8.0 (120)" */
                    .setApplicationVersion(appVersionName)
                    .setPhoneProcessorInfos("$cpuAbi1 $cpuAbi2\n${readCPUinfo()}")
                    /* <phone model> will be something like : 'huawei angler V1 Nexus 6P 4af4778" */
                    .setPhoneModel("$manufacturerName $deviceName $modelName $productName $serialNumber")
                    /* <OS version> will be something like : "Android 6.0 (API 23) (x.y.z)" */
                    .setPhoneOSVersion("Android " + releaseVersion + " (API " + sdkVersion + ") (" + osVersion + ')')
                    .setSdkName(context.resources.getString(R.string.idcheckio_sdk_name))
                    .setSdkVersion(Idcheckio.sdkVersion)
                    .setBuildInformation("")

            // The builder is returned unbuilt, so callers can still set further fields before
            // building; build information is left as an empty string.
            return deviceParams
        }

        /**
         * Used as phone UID in the device parameters
         */
        fun getIMEI(context: Context): String? {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The IMEI is queried only when READ_PHONE_STATE is granted; otherwise imei is null
            // and the Android ID is used instead.
            val imei: String? = if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    tm.deviceId
                } catch (e: SecurityException) {
                    /* can happen if trying to access IMEI on Android 10+ device */
                    LoggingService.writeLog(TAG, "getIMEI() : SecurityException handled (trying to access IMEI on Android 10+ device)", EnumLogLevel.DEBUG, e)
                    null
                }
            } else {
                null
            }

            // A null or empty IMEI both fall through to Settings.Secure.ANDROID_ID, so the result
            // is null only if that lookup itself returns null.
            return if (imei.isNullOrEmpty()) {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } else {
                imei
            }
        }

        val manufacturerName: String
            get() = android.os.Build.MANUFACTURER

        val modelName: String
            get() = android.os.Build.MODEL

        /**
         * This is the kernel version from the JVM's os.version property, used both in the info
         * text and in the OS version field.
         */
        val osVersion: String
            get() = System.getProperty("os.version")

        val productName: String
            get() = android.os.Build.PRODUCT

        val releaseVersion: String
            get() = android.os.Build.VERSION.RELEASE

        val sdkVersion: String
            get() = android.os.Build.VERSION.SDK

        val serialNumber: String
            get() = android.os.Build.SERIAL

        val user: String
            get() = android.os.Build.USER

        /**
         * Read the device architecture (e.g. armeabi or x86).
         *
         * @return String, the value of the "os.arch" property
         */
        fun readArch(): String {
            // Neither getDeviceInfo nor getDeviceParameters calls this; it only logs the property
            // and returns it.
            val arch = System.getProperty("os.arch")

            LoggingService.writeLog(TAG, "Arch : $arch", EnumLogLevel.DEBUG)
            return arch
        }

        /**
         * Returns the trimmed output of cat /proc/cpuinfo, or an empty string if starting or
         * reading the process throws IOException.
         */
        fun readCPUinfo(): String {
            var result = ""
            try {
                val cpuInfoCmd = arrayOf("/system/bin/cat", "/proc/cpuinfo")
                val processCmd = ProcessBuilder(*cpuInfoCmd).start()
                val inputStream = processCmd.inputStream
                // Output is read up to 1024 bytes at a time until read returns -1 at end of
                // stream; for example, 2500 bytes may arrive as reads of 1024, 1024 and 452.
                val buffer = ByteArray(1024)
                // Accumulate every chunk read from the process output
                val output = StringBuilder()
                var read = inputStream.read(buffer)
                while (read != -1) {
                    output.append(String(buffer, 0, read, Charsets.UTF_8))
                    read = inputStream.read(buffer)
                }
                result = StringUtils.trimToEmpty(output.toString())
                inputStream.close()
            } catch (e: IOException) {
                // The error is logged, and result keeps its initial empty value.
                LoggingService.writeLog(TAG, "Error when reading CPU info from /system/bin/cat/proc/cpuinfo.", EnumLogLevel.ERROR, e)
            }
            return result
        }
    }

}
