package com.welnolin.idcheckio.sdk.utils

import android.content.Context

object StorageUtils {
    private const val PREFS_NAME = "IdcheckioSdk"
    const val LICENCE_KEY = "mssStore"
    val PHONE_INSTALLATION_UID = "PHONE_INSTALLATION_UID"

    /**
     * Method to check if an fdoc key is stored locally, for instance Mast or shared keys.
     * @param context the application context
     * @return true if a local key is found, false either
     */
    fun checkLocalInstanceExists(context: Context): Boolean {
        // A blank stored value counts as no licence, so after clearLocalLicense writes "" this
        // returns false.
        val curTokenFile = getStringParameter(context, LICENCE_KEY, "")
        return curTokenFile != null && !curTokenFile.isBlank()
    }

    /**
     * Method to reset a local mast/shared key.
     * @param context the application context
     */
    fun clearLocalLicense(context: Context) {
        // Writes an empty string rather than removing the key; checkLocalInstanceExists treats
        // blank as absent.
        setStringParameter(context, LICENCE_KEY, "")
    }

    /**
     * Method to retrieve any element using key->value paires.
     *
     * @param currentActivity Activity The activity that performed the call.
     * @param parameterName   String The key of the parameter to retrieve.
     * @param parameterDefault String The default value if the key doesn't exists.
     *
     * @return String The value of the parameter that asked.
     */
    fun getStringParameter(
        currentActivity: Context,
        parameterName: String,
        parameterDefault: String
    ): String? {
        // Every parameter shares the single PREFS_NAME file with the licence entry, so callers
        // must not reuse the LICENCE_KEY name.
        val _Settings =
            currentActivity.getSharedPreferences(PREFS_NAME, 0) // 0 - for private mode
        return _Settings.getString(parameterName, parameterDefault)
    }

    /**
     * Method to set any element using key->value paires.
     *
     * @param currentActivity      Activity The activity that performed the call.
     * @param parameterName  String The key of the parameter to retrieve.
     * @param parameterValue String The value to put to the key.
     */
    fun setStringParameter(
        currentActivity: Context,
        parameterName: String,
        parameterValue: String
    ) {
        val _Settings =
            currentActivity.getSharedPreferences(PREFS_NAME, 0) // 0 - for private mode
        val editor = _Settings.edit()
        // Save.
        editor.putString(parameterName, parameterValue)
        // commit() writes synchronously and blocks this thread until the value is persisted, so a
        // later read sees it.
        editor.commit()
    }
}
