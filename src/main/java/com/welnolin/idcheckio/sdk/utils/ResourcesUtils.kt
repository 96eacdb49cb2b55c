package com.welnolin.idcheckio.sdk.utils

import android.content.Context

import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

object ResourcesUtilsKt {

    val ASSETS_DIR = "idcheckiosdk"
    val AXTDOCPROCESS_DIR = "axtdocprocess"
    val REIKI_DIR = "reiki"
    val LIVENESSQA_DIR = "axtlivenessqa"
    val IDOCDB_DIR = "idocdborig"
    val HASH_FILE = "assets.sha1"
    val ASSETS_PREFIX = "src/main/assets/"
    private val TAG = "ResourcesUtilsKt"
    var testAssets : String = "src/test/assets" // Assets directory used when no context is given (unit tests)

    /**
     * Returns the path to the local resources
     *
     * @param context Mandatory for real SDK. Not for UT.
     * @return The path where the local resources are stored.
     */
    fun getResourcesPath(context: Context?): String {
        return "${getDestPath(context)}/$ASSETS_DIR"
    }

    /**
     * Removes the local resources
     *
     * @param context Mandatory for real SDK. Not for UT.
     */
    fun removeAll(context: Context?) {
        File("${getDestPath(context)}/$ASSETS_DIR").deleteRecursively()
    }

    /**
     * Calculates the SHA-1 of a given InputStream
     *
     * @param inputStream The InputStream to be analyzed.
     */
    fun getSha1FromInputStream(inputStream: InputStream): String {
        // The whole stream is read into memory before hashing.
        val byteArray = IOUtils.toByteArray(inputStream)
        val digest = MessageDigest.getInstance("SHA-1").digest(byteArray)
        inputStream.close()
        return StringUtils.byte2HexFormatted(digest)
    }

    /**
     * Compares the SHA-1 of the local hash file with the one of the hash file in assets.
     *
     * @param path The path to the resources subfolder.
     * @param context Mandatory for real SDK. Not for UT.
     * @return True if both SHA-1 are equal.
     */
    fun checkSha1(path: String, context: Context?): Boolean {
        // Compares the digests of the two manifest files, not of the resources themselves, so any
        // change to a listed hash or path makes them differ.
        val assetsSha1Stream = getInputStreamFromAssets("$ASSETS_DIR/$path/$HASH_FILE", context)
        val localSha1File = File("${getDestPath(context)}/$ASSETS_DIR/$path/$HASH_FILE")

        var localSha1String = ""
        if (localSha1File.exists()) {
            localSha1String = getSha1FromInputStream(FileInputStream(localSha1File))
        }

        return localSha1String == getSha1FromInputStream(assetsSha1Stream)
    }

    /**
     * Checks if a subfolder of resources already exists in local.
     *
     * @param path The path to the resources subfolder.
     * @param context Mandatory for real SDK. Not for UT.
     * @return True if a subfolder of resources already exists.
     */
    private fun directoryExists(path: String, context: Context?): Boolean {
        return File("${getDestPath(context)}/$ASSETS_DIR/$path/$HASH_FILE").exists()
    }

    /**
     * Opens a local file for testing UTs, in the assets android for SDK real case.
     *
     * @param path The path to the file.
     * @param context Mandatory for real SDK. Not for UT.
     * @return The InputStream of the opened file.
     */
    private fun getInputStreamFromAssets(path: String, context: Context?): InputStream {
        // A null context means unit tests: files are read from testAssets on disk instead of the
        // Android assets.
        return if (context == null) { // UT
            val assetFile = File("$testAssets/$path")
            FileInputStream(assetFile)
        } else { // Real SDK
            context.getAssets().open(path)
        }
    }

    /**
     * Checks if the file exists and deletes it if it does.
     *
     * @param file The File to be deleted.
     */
    private fun remove(file: File) {
        if (file.exists()) {
            file.delete()
        }
    }

    /**
     * Deletes a local file.
     *
     * @param path The path to the file to be deleted.
     * @param context Mandatory for real SDK. Not for UT.
     */
    private fun removeFile(path: String, context: Context?){
        // Manifest paths may carry the build-time source prefix. Stripping it gives the path used
        // both inside assets and under the local files directory.
        val relativePath = path.removePrefix(ASSETS_PREFIX)
        LoggingService.writeLog(TAG, "Removing file : $relativePath", EnumLogLevel.INFO, null)
        remove(File("${getDestPath(context)}/$relativePath"))
    }

    /**
     * Copies an InputStream to a FileOutputStream with a byte buffer. Then, closes both.
     *
     * @param input The InputStream to be copied.
     * @param output The FileOutputStream in which we will copy the InputStream.
     */
    private fun copy(input: InputStream, output: FileOutputStream) {
        val buffer = ByteArray(1024)
        var len = 0

        // read may fill less than the buffer, so only len bytes are written; -1 marks the end of
        // the stream.
        while (input.read(buffer).also{ len = it } != -1) {
            output.write(buffer, 0, len)
        }

        input.close()

        output.flush()
        output.close()
    }

    /**
     * Gets the application local files path.
     *
     * @param context Mandatory for real SDK. Not for UT.
     */
    private fun getDestPath(context: Context?): String {
        // With a null context, everything goes under /tmp/.
        return if (context == null){
            "/tmp/"
        } else {
            context.filesDir.absolutePath
        }
    }

    /**
     * Copies a file from assets to the local application path.
     *
     * @param path The path to the file.
     * @param context Mandatory for real SDK. Not for UT.
     */
    private fun copyFile(path: String, context: Context?) {
        val relativePath = path.removePrefix(ASSETS_PREFIX)
        LoggingService.writeLog(TAG, "Copying file : $relativePath", EnumLogLevel.INFO, null)
        val inputStream = getInputStreamFromAssets(relativePath, context)

        val destPath = "${getDestPath(context)}/$relativePath"
        // FileOutputStream does not create missing parent directories.
        File(destPath).getParentFile().mkdirs()

        val outputStream = FileOutputStream(destPath)
        copy(inputStream, outputStream)
    }

    /**
     * Checks the difference between files in assets and local, for complex cases.
     *
     * @param path The path to the project to test.
     * @param context Mandatory for real SDK. Not for UT.
     */
    private fun checkRemoveAndCopy(path: String, context: Context?) {
        val assetsSha1Stream = getInputStreamFromAssets("$ASSETS_DIR/$path/$HASH_FILE", context)
        val localSha1File = File("${getDestPath(context)}/$ASSETS_DIR/$path/$HASH_FILE")
        val localBr = if (localSha1File.exists()) {
            localSha1File.bufferedReader()
        } else {
            null
        }
        val assetsBr = assetsSha1Stream.bufferedReader()

        val assetsFiles = HashMap<String, String>()
        val localFiles = HashMap<String, String>()

        var assetsLine = assetsBr.readLine()
        var localLine = localBr?.readLine()

        // Both manifests are read in step until each is exhausted, so they may differ in length.
        while (assetsLine != null || localLine != null) {
            // Each manifest line is "<hash> <path>" split on single spaces. A line without a space
            // throws IndexOutOfBoundsException, and a path containing a space is cut at it.
            assetsLine?.let { assetsFiles.put(it.split(" ")[1], it.split(" ")[0]) }
            localLine?.let { localFiles.put(it.split(" ")[1], it.split(" ")[0]) }
            assetsLine = assetsBr.readLine()
            localLine = localBr?.readLine()
        }

        // Missing locally: copy. Different hash: replace. Same hash: keep. Matched entries are
        // removed from localFiles so that only obsolete ones remain.
        for (assets in assetsFiles) {
            if (null == localFiles[assets.key]) {
                copyFile(assets.key, context)
            } else if (localFiles[assets.key] != assets.value) {
                removeFile(assets.key, context)
                copyFile(assets.key, context)
                localFiles.remove(assets.key)
            } else if (localFiles[assets.key] == assets.value) {
                localFiles.remove(assets.key)
            }
        }

        // Files listed only in the local manifest no longer exist in assets and are deleted.
        for (local in localFiles) {
            removeFile(local.key, context)
        }

        assetsBr.close()
        localBr?.close()
        assetsSha1Stream.close()

        // The local manifest is replaced only after all files are updated. If an earlier step
        // throws, the old manifest stays, the digests still differ and the next copyAssets redoes
        // the diff.
        remove(localSha1File)
        copy(getInputStreamFromAssets("$ASSETS_DIR/$path/$HASH_FILE", context),
            FileOutputStream("${getDestPath(context)}/$ASSETS_DIR/$path/$HASH_FILE")
        )

        // Failure is only logged; nothing is retried here.
        if(checkSha1(path, context)) {
            LoggingService.writeLog(TAG, "Files update end with success", EnumLogLevel.INFO, null)
        } else {
            LoggingService.writeLog(TAG, "assets.sha1 copy failed", EnumLogLevel.INFO, null)
        }
    }

    /**
     * Copies the assets to the local application path
     *
     * @param path The path to the project to test.
     * @param context Mandatory for real SDK. Not for UT.
     */
    fun copyAssets(path: String, context: Context?) {
        LoggingService.writeLog(TAG, "Starting assets copy", EnumLogLevel.INFO, null)

        // Only the presence of the local manifest is checked. Without it, every assets entry is
        // copied, since localFiles stays empty.
        if (directoryExists(path, context)) {
            LoggingService.writeLog(TAG, "Files directory already exists, looking for update ...", EnumLogLevel.INFO, null)
            if (checkSha1(path, context)) {
                LoggingService.writeLog(TAG, "Both sha1 are equals, skipping copy.", EnumLogLevel.INFO, null)
            } else {
                LoggingService.writeLog(TAG, "Both sha1 are not equals, reading files.", EnumLogLevel.INFO, null)
                checkRemoveAndCopy(path, context)
            }
        } else {
            LoggingService.writeLog(TAG, "Files directory is empty for path : $path. Starting full assets copy.", EnumLogLevel.INFO, null)
            checkRemoveAndCopy(path, context)
        }

        LoggingService.writeLog(TAG, "Assets copy end.", EnumLogLevel.INFO, null)
    }
}
