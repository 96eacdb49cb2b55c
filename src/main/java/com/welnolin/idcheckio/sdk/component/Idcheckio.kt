package com.welnolin.idcheckio.sdk.component

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.net.Uri
import android.os.AsyncTask

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.android.mss.MSSecurity
import com.welnolin.android.sdkapi.ComponentType
import com.welnolin.android.sdkapi.SdkApi
import com.welnolin.android.sdkapi.SdkPipe
import com.welnolin.idcheckio.di.DaggerSdkAppComponent
import com.welnolin.idcheckio.di.SdkAppComponent
import com.welnolin.idcheckio.di.SdkAppModule
import com.welnolin.idcheckio.gateway.network.interceptor.BaseUrlInterceptor
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.EnumInternalError
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.SdkEnvironment
import com.welnolin.idcheckio.sdk.bean.SdkEnvironmentInternal
import com.welnolin.idcheckio.sdk.handler.MsgHandler
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioCallback
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.manager.UploadManager
import com.welnolin.idcheckio.sdk.module.EnumModule
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.security.SecurityService
import com.welnolin.idcheckio.sdk.task.CopyAssetsTask
import com.welnolin.idcheckio.sdk.task.ICopyAssetsCallback
import com.welnolin.idcheckio.sdk.utils.ConfigUtils
import com.welnolin.idcheckio.sdk.utils.EnumUtils
import com.welnolin.idcheckio.sdk.utils.IOUtils
import com.welnolin.idcheckio.sdk.utils.ResourcesUtilsKt
import com.welnolin.idcheckio.sdk.utils.StorageUtils
import com.welnolin.idcheckio.sdk.utils.StringUtils

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Idcheckio
 * As part of this SDK class, you provide access to IDCheckIO's facilities, such as license activation or object instantiation.
 * You must initialize the SDK before use, by calling [activate].
 *
 */
object Idcheckio : ICopyAssetsCallback {
    private const val TAG = "Idcheckio"
    /**
     * The same code must be passed to requestPermissions and checked in verifyPermissions, or
     * granted results are ignored.
     */
    private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1

    /**
     * Set in this object: PRELOADING by preload, PRELOAD_DONE after early init, SUCCESS or FAILED
     * after the native start, and STOPPING then WAITING_FOR_RESTART by stop. Outside code can only
     * read it.
     */
    @JvmStatic
    var initStatus: InitStatus = InitStatus.NOT_STARTED
        private set

    // Internal variables
    private var nativeLibsLoaded = false
    private var isExtractDataNeeded = false
    private var earlyInitDone = false
    /**
     * Set when activation is done before asset copy has finished. onCopyDone reads it and then
     * starts the native api itself.
     */
    private var startOnPreloadDone = false
    private var copyTask: CopyAssetsTask? = null

    internal var msgHandler = MsgHandler()
    private var callback: IdcheckioCallback? = null
    internal var environment: SdkEnvironmentInternal = SdkEnvironmentInternal.PROD
    internal var accessToken: String? = null
    internal var realm: String? = null
    internal var licenceFeatures: Map<String, String>? = null
        private set

    internal lateinit var sdkAppComponent: SdkAppComponent
    private var cameraPipe: SdkPipe? = null
    private var devicePipe: SdkPipe? = null
    private var sensorPipe: SdkPipe? = null
    private var uiPipe: SdkPipe? = null
    private var networkPipe: SdkPipe? = null
    private var nfcPipe: SdkPipe? = null

    private var securityService: SecurityService? = null

    /**
     * Activate the sdk, instantiate dagger objects along the way.
     *
     * @param licenseFilename The name of the .axt file to activate the sdk
     * @param callback        The listener to receive the result
     * @param activity        The activity which initiates SDK initialization
     */
    @JvmStatic
    @JvmOverloads
    fun activate(licenseFilename: String,
                 callback: IdcheckioCallback,
                 activity: Activity,
                 extractData: Boolean = true,
                 skipPhoneState: Boolean = true,
                 skipAudio: Boolean = true,
                 checkPermissions: Boolean = true,
                 environment: SdkEnvironment = SdkEnvironment.PROD)
    {
        LoggingService.writeLog(TAG, "Starting initialization of idcheckio sdk (initStatus=${initStatus}, environment=${environment})... ", EnumLogLevel.INFO)

        Idcheckio.callback = callback
        var isEnvironmentSwitch = false
        // The public environment is mapped to the internal enum by name. A switch is flagged only
        // when the mapped value differs from the current one.
        if ((EnumUtils.isValidEnum(SdkEnvironmentInternal::class.java, environment.name)) || (EnumUtils.isValidEnum(SdkEnvironment::class.java, environment.name))) {
            if (Idcheckio.environment != SdkEnvironmentInternal.valueOf(environment.name)) {
                isEnvironmentSwitch = true
            }
            Idcheckio.environment = SdkEnvironmentInternal.valueOf(environment.name)
            LoggingService.writeLog(TAG, "Matching internal environment -> ${environment} (isEnvironmentSwitch=${isEnvironmentSwitch})", EnumLogLevel.DEBUG)
        } else {
            LoggingService.writeLog(TAG, "Invalid environment -> ${environment}", EnumLogLevel.WARN)
        }

        // On a second activate the native libs are already loaded. With the same environment and a
        // successful earlier init, success is reported at once without reading the licence again.
        // With a new one, stop() runs and the full init runs again; otherwise startInit decides.
        if (nativeLibsLoaded) {
            if (isEnvironmentSwitch) {
                LoggingService.writeLog(TAG, "Re-activation : stopping native libs", EnumLogLevel.DEBUG)
                stop()
            } else if (initStatus == InitStatus.SUCCESS) {
                LoggingService.writeLog(TAG, "Re-activation : nothing changed, good to go", EnumLogLevel.DEBUG)
                initEnd(activity, true)
                return
            }
        }

        // Cleanup
        if (isEnvironmentSwitch) {
            // A stored licence belongs to the previous environment, so it is cleared before
            // activating against the new one.
            if (StorageUtils.checkLocalInstanceExists(activity)) {
                StorageUtils.clearLocalLicense(activity)
            }
        }

        // Init dagger
        if (!::sdkAppComponent.isInitialized) {
            initDagger(activity.application)
        } else {
            BaseUrlInterceptor.updateHost()
        }

        if (checkPermissions) {
            // When a prompt is shown, activate returns without calling the callback. The caller
            // must call activate again once verifyPermissions reports a grant. Only CAMERA is
            // always requested.
            if (!checkAndRequestPermissions(activity,!skipPhoneState,!skipAudio)) {
                LoggingService.writeLog(TAG, "Missing permissions", EnumLogLevel.WARN)
                return
            }
        }

        startInit(licenseFilename, activity, extractData, isEnvironmentSwitch)
    }



    /**
     * Start the init
     */
    private fun startInit(licenseFilename: String, activity: Activity, extractData: Boolean, isEnvironmentSwitch: Boolean) {
        LoggingService.writeLog(TAG, "startInit(initStatus=${initStatus}, isEnvironmentSwitch=${isEnvironmentSwitch})", EnumLogLevel.DEBUG)
        // init can only (re)start from these statuses
        if ((initStatus == InitStatus.NOT_STARTED) || (initStatus == InitStatus.FAILED) || (initStatus == InitStatus.PRELOADING) || (initStatus == InitStatus.PRELOAD_DONE)
            || ((initStatus == InitStatus.SUCCESS) && (isEnvironmentSwitch)) || (initStatus == InitStatus.WAITING_FOR_RESTART)) {

            // generate a new uuid only if there isn't local storage
            val curUuid = StorageUtils.getStringParameter(activity, StorageUtils.PHONE_INSTALLATION_UID, "")
            // An empty string means no id is stored yet, so one installation id is generated and
            // then kept across activations.
            if (curUuid == "") {
                StorageUtils.setStringParameter(activity, StorageUtils.PHONE_INSTALLATION_UID, UUID.randomUUID().toString())    // if not already set, then set phone uuid
            }

            // Loading native libs
            if ((initStatus != InitStatus.PRELOADING) && (initStatus != InitStatus.PRELOAD_DONE) && !nativeLibsLoaded) {
                System.loadLibrary("idcheckiosdk")
                nativeLibsLoaded = true
            }

            val assetManager = activity.assets

            // by default ".axt" at the end of the licence.
            var correctLicenseFilename = licenseFilename
            // The check is case-insensitive and looks anywhere in the name: "licence" becomes
            // "licence.axt", while "LICENCE.AXT" is left as is.
            if (!StringUtils.containsIgnoreCase(licenseFilename, ".axt")) {
                correctLicenseFilename += ".axt"
            }

            val signedLicense: String
            try {
                val input = assetManager.open(correctLicenseFilename, AssetManager.ACCESS_BUFFER)
                //Getting licence file content :
                val buffer = IOUtils.toByteArray(input)
                // The text is passed to SecurityService. The SHA-1 of the raw bytes is logged
                // only, so the deployed file can be identified.
                signedLicense = String(buffer)
                //Getting licence file SHA1 :
                val mdSha1 = MessageDigest.getInstance("SHA-1")
                val sha1Digest = mdSha1.digest(buffer)
                LoggingService.writeLog(TAG, "Licence SHA-1 : " + StringUtils.byte2HexFormatted(sha1Digest), EnumLogLevel.INFO)
                input.close()
            } catch (e: IOException) {
                // Both a read error and a missing digest are reported as MISSING_LICENSE_FILE. The
                // FAILED status lets a later activate retry.
                initStatus = InitStatus.FAILED
                LoggingService.writeLog(TAG, "Failed to open licence file : $correctLicenseFilename", EnumLogLevel.ERROR, e)
                initEnd(activity, false,
                        ErrorMsg(IdcheckioError.MISSING_LICENSE_FILE, null, "Failed to open licence file : $correctLicenseFilename"))
                return
            } catch (e: NoSuchAlgorithmException) {
                initStatus = InitStatus.FAILED
                LoggingService.writeLog(TAG, "Failed to open Licence file : $correctLicenseFilename", EnumLogLevel.ERROR, e)
                initEnd(activity, false,
                        ErrorMsg(IdcheckioError.MISSING_LICENSE_FILE, null, "Failed to open licence file : $correctLicenseFilename"))
                return
            }

            LoggingService.writeLog(TAG, "Adding security service to MSSecurity", EnumLogLevel.DEBUG)
            // The service must be registered before MSSecurity.activate() runs on the worker
            // thread below.
            securityService = SecurityService(signedLicense, activity)
            MSSecurity.getInstance().register(securityService)
            // Activation runs off the calling thread. Its results reach the callback through
            // initEnd, which posts to the UI thread.
            object : Thread() {
                override fun run() {
                    try {
                        LoggingService.writeLog(TAG, "Starting sdk activation ($sdkVersion).", EnumLogLevel.INFO)
                        val activate :Boolean
                        activate = MSSecurity.getInstance().activate()
                        LoggingService.writeLog(TAG, "Init : activation done", EnumLogLevel.INFO)
                        if (activate) {
                            licenceFeatures = MSSecurity.getInstance().licenseFeatures
                            LoggingService.writeLog(TAG, "Sdk is activated : ${Idcheckio.securityService?.applicationID}", EnumLogLevel.INFO)
                            // Copy assets && start the sdkApi
                            if (initStatus == InitStatus.NOT_STARTED) {
                                LoggingService.writeLog(TAG, "Starting assets copy.", EnumLogLevel.INFO)
                                isExtractDataNeeded = extractData
                                // Set before the copy starts, so its onCopyDone starts the native api.
                                startOnPreloadDone = true
                                copyAssets(activity)
                            } else if ((initStatus == InitStatus.PRELOAD_DONE) || (initStatus == InitStatus.PRELOADING)) {
                                if (initStatus == InitStatus.PRELOAD_DONE) {
                                    startSdkApi(activity)
                                } else {
                                    LoggingService.writeLog(TAG, "Start on preload done : true", EnumLogLevel.DEBUG)
                                    startOnPreloadDone = true
                                }
                            } else {
                                startOrRestartSdkApi(activity, false)
                            }
                        } else {
                            LoggingService.writeLog(TAG, "Error during activation : ${securityService?.applicationID}/${securityService?.certificateHash}", EnumLogLevel.ERROR)
                            initEnd(activity, false,
                                ErrorMsg(IdcheckioError.INVALID_LICENSE_FILE, null, "Failed to init the sdk, check your AppId/SHA1: ${securityService?.applicationID}/${securityService?.certificateHash}"))
                        }
                    } catch (e: Exception) {
                        // Any exception during activation is reported as INTERNAL_ERROR with the
                        // LICENSE_SERVER_ERROR code.
                        initEnd(activity, false,
                                ErrorMsg(IdcheckioError.INTERNAL_ERROR, EnumInternalError.LICENSE_SERVER_ERROR.code, e.message))
                        LoggingService.writeLog(TAG, "An error occurred during activation : ", EnumLogLevel.ERROR, e)
                    }
                }
            }.start()
        } else if (initStatus == InitStatus.PENDING) {
            // If status is "pending" then we can't lunch a start init.
            initEnd(activity, false,
                    ErrorMsg(IdcheckioError.ALREADY_INITIALIZING, null, "Init already running, wait before trying init again."))
            LoggingService.writeLog(TAG, "Init already running, wait before trying init again.", EnumLogLevel.WARN)
        } else {
            // If status is "success" then init has already succeeded. Don't init again..
            LoggingService.writeLog(TAG, "Init is already successful, you don't have to use init again", EnumLogLevel.INFO)
            initEnd(activity, true)
        }
    }


    // /!\ PRELOAD

    @JvmStatic
    fun preload(activity: Activity, isExtractDataNeeded: Boolean = true)
    {
        // After earlyInit has run once, preload does nothing.
        if (earlyInitDone) return
        initStatus = InitStatus.PRELOADING

        // Loading native libs immediately
        System.loadLibrary("idcheckiosdk")
        this.isExtractDataNeeded = isExtractDataNeeded

        // copy assets
        copyAssets(activity)
    }

    @JvmStatic
    fun setExternalCredentials(accessToken: String, realm:String = "") {
        // An empty realm keeps any realm set before.
        this.accessToken = accessToken
        if (realm.isNotEmpty())
            this.realm = realm
    }

    /**
     * Copy assets
     */
    private fun copyAssets(activity: Activity) {
        // A second call while a copy is running starts nothing. A finished task is replaced,
        // because an AsyncTask can execute only once.
        if (copyTask?.status != AsyncTask.Status.RUNNING) {
            copyTask = CopyAssetsTask(this)
            copyTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activity)
        }
    }

    /** Called when assets copy is finished
     */
    override fun onCopyDone(activity: Activity) {
        // earlyInit runs only from PRELOADING or NOT_STARTED, and moves the status to
        // PRELOAD_DONE.
        if ((initStatus == InitStatus.PRELOADING) || (initStatus == InitStatus.NOT_STARTED)) {
            SdkApi.earlyInit(ResourcesUtilsKt.getResourcesPath(activity), isExtractDataNeeded)
            earlyInitDone = true
            initStatus = InitStatus.PRELOAD_DONE
        }
        // Starts the native api here only when activation has asked for it. A plain preload stops
        // after early init.
        if (startOnPreloadDone) startSdkApi(activity)
    }

    /**
     * Start or restart sdkApi
     */
    internal fun startOrRestartSdkApi(activity: Activity, restart: Boolean = true) {
        LoggingService.writeLog(TAG, "startOrRestartSdkApi(initStatus=${initStatus}, restart=${restart}) > Register modules", EnumLogLevel.DEBUG)

        // Register components
        devicePipe = SdkApi.registerLocalComponent(ComponentType.DEVICE)
        uiPipe = SdkApi.registerLocalComponent(ComponentType.UI)
        cameraPipe = SdkApi.registerLocalComponentWithImage(ComponentType.CAMERA)
        sensorPipe = SdkApi.registerLocalComponent(ComponentType.SENSOR)
        networkPipe = SdkApi.registerLocalComponent(ComponentType.NETWORK)
        nfcPipe = SdkApi.registerLocalComponent(ComponentType.NFC)

        // Start
        if (SdkApi.start(0)) {
            LoggingService.writeLog(TAG, "Idcheckiosdk start with success", EnumLogLevel.INFO)
            initStatus = InitStatus.SUCCESS
            if (!restart) {
                initEnd(activity, true)
            }
        } else {
            LoggingService.writeLog(TAG, "Idcheckiosdk failed to start", EnumLogLevel.INFO)
            initStatus = InitStatus.FAILED
            if (!restart) {
                initEnd(activity, false,
                        ErrorMsg(IdcheckioError.INTERNAL_ERROR, EnumInternalError.SEQUENCER_START_FAILED.code, "Failed to start native api."))
            }
        }
    }

    /**
     * Start sdkApi
     */
    private fun startSdkApi(activity: Activity) {
        LoggingService.writeLog(TAG, "startSdkApi(initStatus=${initStatus})", EnumLogLevel.DEBUG)
        // Initialize RemoteTrace
        try {
            // Tracing and crash dump are set up only on a first start. After stop() the status is
            // WAITING_FOR_RESTART, so they are not set again.
            if (initStatus != InitStatus.WAITING_FOR_RESTART) {
                val trace = RemoteTrace()
                trace.setTraceLevel(RemoteTrace.TracePointType.Text, 4)
                // Keeps only text trace lines that contain none of the three file names; a line
                // containing "Sample.h" is dropped.
                trace.setTraceSelector(RemoteTrace.TracePointType.Text, "^((?!(Quadrilateral.cpp|SensorManager.cpp|Sample.h)).)*$")
                // log the previous crash dump, if any
                val crashDumpDirectory = File(activity.cacheDir.absolutePath, "crashdump")
                if (crashDumpDirectory.exists()) {
                    // Any earlier dump file in it is logged at ERROR before dumping is enabled again
                    // at the same path. An error here is only logged and does not stop the start.
                    crashDumpDirectory.listFiles()?.filter { it.isFile }?.forEach { dump ->
                        dump.readLines().forEach { LoggingService.writeLog(TAG, it, EnumLogLevel.ERROR) }
                    }
                }

                // enable crash dump
                SdkApi.enableCrashDump(crashDumpDirectory.path, "")
            }
        } catch (e: Exception) {
            LoggingService.writeLog(TAG, "Failed to initialize zmqtrace", EnumLogLevel.ERROR, e)
        }

        // clear the video directory
        clearVideoDir(activity)

        // creating video directory
        File(activity.filesDir.absolutePath, "idcheckio_temp").mkdir()

        if (!::sdkAppComponent.isInitialized) {
            initDagger(activity.application)
        }

        startOrRestartSdkApi(activity, false)
    }

    /**
     * Stop the sdk
     */
    @JvmStatic
    fun stop() {
        // Acts only from SUCCESS. Resetting nativeLibsLoaded makes the next activate take the full
        // startInit path.
        if (initStatus == InitStatus.SUCCESS)
        {
            initStatus = InitStatus.STOPPING
            nativeLibsLoaded = false // Libraries are loaded again on the next init.
            SdkApi.stop()
            initStatus = InitStatus.WAITING_FOR_RESTART
        }
    }

    /**
     * Verifies if permissions are granted
     * @param requestCode   Request code got from [Activity.onRequestPermissionsResult].
     * @param permissions   Permissions given by [Activity.onRequestPermissionsResult].
     * @param grantResults  Grant result given by [Activity.onRequestPermissionsResult].
     */
    @JvmStatic
    fun verifyPermissions(requestCode:Int, permissions:Array<String>, grantResults:IntArray): Boolean {
        // Permissions not in the request default to granted, because activate asks only for those
        // still missing. An empty grantResults, as on a cancelled prompt, or another request code
        // gives false.
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            val perms = HashMap<String, Int>()
            // Initial
            perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
            perms[Manifest.permission.RECORD_AUDIO] = PackageManager.PERMISSION_GRANTED
            perms[Manifest.permission.READ_PHONE_STATE] = PackageManager.PERMISSION_GRANTED
            if (grantResults.isNotEmpty()) {
                // Fill with results
                for (i in permissions.indices) perms[permissions[i]] = grantResults[i]
                // Every branch reached with CAMERA granted returns true, so in practice the result
                // follows CAMERA alone.
                if (
                    perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.RECORD_AUDIO] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.READ_PHONE_STATE] == PackageManager.PERMISSION_GRANTED) {
                    // All Permissions Granted
                    LoggingService.writeLog(TAG, "Read phone state and camera services permission granted", EnumLogLevel.INFO)
                } else if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.READ_PHONE_STATE] == PackageManager.PERMISSION_GRANTED) {
                    // Camera and phone state granted
                    LoggingService.writeLog(TAG, "Read phone state and camera services permission granted", EnumLogLevel.INFO)
                } else if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED && perms[Manifest.permission.READ_PHONE_STATE] != PackageManager.PERMISSION_GRANTED) {
                    // Only camera granted
                    LoggingService.writeLog(TAG, "Read phone state permission refused and camera permission granted", EnumLogLevel.INFO)
                } else if (perms[Manifest.permission.CAMERA] != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    LoggingService.writeLog(TAG, "Some permissions are not granted ask again ", EnumLogLevel.INFO)
                    //  notify user
                    return false
                } else if (perms[Manifest.permission.RECORD_AUDIO] == PackageManager.PERMISSION_GRANTED) {
                    LoggingService.writeLog(TAG, "Some permissions are not granted ask again ", EnumLogLevel.INFO)
                    //  notify user
                    return false
                } else {
                    LoggingService.writeLog(TAG, "Record audio permission refused and camera permission granted", EnumLogLevel.INFO)
                }
                return true
            }
        }
        return false
    }

    /**
     * Clear the temporary video directory
     * @param context The context
     */
    internal fun clearVideoDir(context: Context) {
        File(context.filesDir.absolutePath, "idcheckio_temp").also {
            if (it.exists()) {
                it.deleteRecursively()
            }
        }
    }

    /**
     * Request permission
     * Permission required for :
     * Camera
     * Phone state, if readPhoneState is set
     * Audio recording, if recordAudio is set
     */
    private fun checkAndRequestPermissions(activity: Activity, readPhoneState: Boolean, recordAudio: Boolean): Boolean {
        val permissionCAMERA = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
        val permissionPHONE = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
        val permissionAUDIO = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)

        // if no permission were given show the user the permission prompt
        // ArrayList with all needed permissions for this Activity.
        val listPermissionsNeeded = ArrayList<String>()

        if (permissionCAMERA != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (readPhoneState && (permissionPHONE != PackageManager.PERMISSION_GRANTED)) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (recordAudio && (permissionAUDIO != PackageManager.PERMISSION_GRANTED)) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO)
        }

        // false means a prompt was shown. The answer arrives later in onRequestPermissionsResult
        // with REQUEST_ID_MULTIPLE_PERMISSIONS.
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Retrieve the sdk version
     * @return The sdk version
     */
    @JvmStatic
    val sdkVersion: String get() = "5.9.2 (Core ${ConfigUtils.sdkVersion})"

    /** Return method for start callback
     * @param status true : the initialization was a success, false otherwise
     * @param msg    The error, if any
     */
    private fun initEnd(activity: Activity, status: Boolean, msg: ErrorMsg? = null) {
        LoggingService.writeLog(TAG, "initEnd(initStatus=${initStatus}, success=${status})", EnumLogLevel.DEBUG)
        // initEnd is called from the activation thread and from the copy task, so the callback is
        // posted to the UI thread. With no callback set, nothing is notified.
        activity.runOnUiThread { callback?.onInitEnd(status, msg) }
    }

    /**
     * Uploads the given document sides for analysis,
     * the result is sent to the callback
     * @param context The context
     * @see [CaptureParams]
     */
    @JvmStatic
    fun analyze(context: Context, captureParams: CaptureParams, side1ToUpload: Uri, side2ToUpload: Uri? = null, callback: IdcheckioInteractionInterface, enableSynchronousUpload: Boolean? = null, cisContext: CISContext? = null) {
        val request: UploadManager = UploadManager()
        // A synchronous upload is the online analysis: CisManager uploads the analysed sides and waits
        // for their check. By default the analysis is offline, and the CIS context has all fields null.
        request.analyze(context, captureParams, side1ToUpload, side2ToUpload, isOnline = enableSynchronousUpload?:false, cisContext?:CISContext(null, null, null, null), callback)
    }

    /**
     * Initialize dagger
     * @param app The application
     */
    internal fun initDagger(app: Application) {
        LoggingService.writeLog(TAG, "initDagger(env="+Idcheckio.environment+")", EnumLogLevel.DEBUG)
        // Built from the application, not the activity, since this object lives for the whole
        // process.
        sdkAppComponent = DaggerSdkAppComponent.builder().sdkAppModule(SdkAppModule(app)).build()
    }

    internal fun startMsgHandler() {
        // Each module is mapped to the pipe made in startOrRestartSdkApi. Before that first
        // registration every entry is null, and null pipes are left out of the handler's map.
        val sdkPipes = hashMapOf(
            EnumModule.CAMERA.seqModule to cameraPipe,
            EnumModule.DEVICE.seqModule to devicePipe,
            EnumModule.SENSOR.seqModule to sensorPipe,
            EnumModule.UI.seqModule to uiPipe,
            EnumModule.NETWORK.seqModule to networkPipe,
            EnumModule.NFC.seqModule to nfcPipe
        )
        msgHandler.start(HashMap(sdkPipes.mapNotNull { (module, pipe) -> pipe?.let { module to it } }.toMap()))
    }
}
