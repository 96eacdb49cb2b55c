/*
 * Copies three asset directories off the main thread, then returns the same Activity through a
 * callback on the main thread. onPreExecute logs the start. doInBackground copies the assets for
 * the first Activity passed to execute. onPostExecute logs completion and calls onCopyDone. A
 * failed copy is logged rather than rethrown, so the callback still fires.
 */
package com.welnolin.idcheckio.sdk.task

import android.app.Activity
import android.os.AsyncTask
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.utils.ResourcesUtilsKt
import java.io.IOException

class CopyAssetsTask(private val iCopyAssetsCallback: ICopyAssetsCallback) : AsyncTask<Activity, Activity, Activity>() {

    companion object {
        private const val TAG = "CopyAssetsTask"
    }

    override fun doInBackground(vararg params: Activity): Activity {

        // Copy assets files
        try {
            // One try block covers all three copies, so an IOException in an earlier directory
            // skips the later ones.
            ResourcesUtilsKt.copyAssets(ResourcesUtilsKt.LIVENESSQA_DIR, params[0])
            ResourcesUtilsKt.copyAssets(ResourcesUtilsKt.REIKI_DIR, params[0])
            ResourcesUtilsKt.copyAssets(ResourcesUtilsKt.IDOCDB_DIR, params[0])
        } catch (e: IOException) {
            LoggingService.writeLog(TAG, "Error during assets copy.", EnumLogLevel.ERROR, e)
        }

        // Returning the activity is how onPostExecute receives it on the main thread.
        return params[0]
    }

    override fun onPostExecute(activity: Activity) {
        super.onPostExecute(activity)
        LoggingService.writeLog(TAG, "Assets copy is done.", EnumLogLevel.INFO)

        iCopyAssetsCallback.onCopyDone(activity)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        LoggingService.writeLog(TAG, "Starting copy tasks.", EnumLogLevel.DEBUG)
    }
}
