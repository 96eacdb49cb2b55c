/*
 * Runs the gateway steps as a chain of callbacks: each CIS call gets this object as its
 * CISInterface, and onCISSuccess picks the next step from the CISEnum that finished. Uids learned
 * along the way are written into the shared cisContext, which later steps and end read back. Only
 * the login runs in the coroutine scope; task polls go through a main-looper Handler. Once stop
 * has run, gateway callbacks and queued polls do nothing.
 */
package com.welnolin.idcheckio.sdk.manager

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.welnolin.idcheckio.gateway.model.CisStatus
import com.welnolin.idcheckio.gateway.model.request.DeviceCapabilities
import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest
import com.welnolin.idcheckio.gateway.model.request.document.EmrtdOptions
import com.welnolin.idcheckio.gateway.model.request.document.Image
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse
import com.welnolin.idcheckio.gateway.model.response.EmrtdStatus
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.model.response.TaskStatus
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.repository.AuthRepository
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.ICisListener
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.component.CIS
import com.welnolin.idcheckio.sdk.component.Idcheckio
import com.welnolin.idcheckio.sdk.component.IdcheckioView
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.cis.CISEnum
import com.welnolin.idcheckio.sdk.interfaces.cis.CISInterface
import com.welnolin.idcheckio.sdk.interfaces.result.IdcheckioResult
import com.welnolin.idcheckio.sdk.module.ui.command.Command
import com.welnolin.idcheckio.sdk.service.log.LoggingService
import com.welnolin.idcheckio.sdk.service.view.Tutorial
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkAction
import com.welnolin.idcheckio.sdk.service.view.mvi.SdkViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Online capture through the gateway (CIS). activate signs in with the credentials given to
 * Idcheckio.setExternalCredentials (the realm is the client id, the key its secret), creates the
 * folder unless the [CISContext] names one (and, for a liveness, starts the liveness session whose
 * token the websocket uses), then hands the capture over with onCisReady. sendResult uploads the
 * captured images as a document (or, for a liveness, follows its task), reads the chip when asked
 * and possible, has the document checked and polls the task until it ends: RESULT with the uids,
 * or ERROR, to the interaction listener.
 */
class CisManager(
    private val context: Context,
    private val cisContext: CISContext,
    private val viewModel: SdkViewModel?,
    idcheckioView: IdcheckioView?
) : CISInterface {

    /**
     * Filled by the inject call in init; a read before that throws, since it is lateinit.
     */
    @Inject
    lateinit var authRepository: AuthRepository

    private var interactionListener: IdcheckioInteractionInterface? = null
    private var cisListener: ICisListener? = null
    /**
     * Null until activate; while null, isLiveness and readEmrtd are false.
     */
    private var captureParams: CaptureParams? = null
    /**
     * Kept by sendResult for end, which starts from a fresh IdcheckioResult when it is null.
     */
    private var result: IdcheckioResult? = null
    /**
     * Login access token; empty until the login succeeds, and sent on every CIS call.
     */
    private var token = ""
    private var realm = ""
    /**
     * Set only by stop and never cleared, so later callbacks and queued polls stay ignored.
     */
    private var stopped = false
    private val job = Job()
    /**
     * Main dispatcher, so the login's follow-up runs on the main thread; cancelling job in stop
     * cancels a login still in flight.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Polls are posted here so that stop can drop them all at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        Idcheckio.sdkAppComponent.inject(this)
    }

    fun setInteractionListener(listener: IdcheckioInteractionInterface) {
        interactionListener = listener
    }

    fun activate(captureParams: CaptureParams, listener: ICisListener) {
        this.captureParams = captureParams
        cisListener = listener
        val secret = Idcheckio.accessToken
        realm = Idcheckio.realm ?: ""
        // Missing credentials report ONLINE_ERROR at once, with no network call; a null realm was
        // turned into an empty one just above.
        if (secret.isNullOrEmpty() || realm.isEmpty()) {
            fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, message = "No credentials: call Idcheckio.setExternalCredentials(key, realm) first."))
            return
        }
        scope.launch {
            // GenericError forwards the gateway's code and message; NetworkError becomes
            // NO_INTERNET_ACCESS with code -1.
            when (val login = authRepository.login(realm, secret)) {
                is ResultWrapper.Success -> login.value.accessToken?.let {
                    token = it
                    createFolderOrGoOn()
                } ?: fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, message = "No access token"))
                is ResultWrapper.GenericError -> fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, login.code, login.message))
                is ResultWrapper.NetworkError -> fail(noConnection())
            }
        }
    }

    fun sendResult(result: IdcheckioResult) {
        this.result = result
        val folderUid = cisContext.folderUid ?: return fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, message = "No folder"))
        if (isLiveness()) {
            // A liveness uploads no images: with the task from START_LIVENESS it polls at once,
            // otherwise it ends.
            cisContext.taskUid?.let { pollTask(0) } ?: end()
            return
        }
        // Each image sends its cropped file, or the source when the cropped path is empty, as
        // unwrapped base64; three images, for example, become RECTO, VERSO and OTHER.
        val images = result.images.mapIndexed { index, image ->
            val path = image.cropped.ifEmpty { image.source }
            Image(Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP), when (index) {
                0 -> Image.DocumentPartEnum.RECTO
                1 -> Image.DocumentPartEnum.VERSO
                else -> Image.DocumentPartEnum.OTHER
            })
        }
        val capabilities = DeviceCapabilities(Build.MODEL, Idcheckio.sdkVersion, Build.VERSION.RELEASE, readEmrtd())
        // The second flag is whether the device has an NFC adapter; getDefaultAdapter returns null
        // without NFC hardware.
        val request = DocumentRequest(cisContext.cisType, images, cisContext.biometricConsent, capabilities,
            EmrtdOptions(readEmrtd(), NfcAdapter.getDefaultAdapter(context) != null))
        CIS.createDocument(token, realm, folderUid, request, this, context)
    }

    /**
     * The eMRTD tutorial; its button starts the chip session (startEmrtd) and the NFC handshake.
     */
    fun showNfcTutorial() {
        // With no view model nothing is shown and no chip session starts from here.
        viewModel?.dispatch(SdkAction.ShowEmrtdTutorial(Tutorial.NfcPermission, object : Command {
            override fun execute() {
                cisListener?.onStartButtonClick()
                // this@CisManager is needed because plain this is the Command; without a document
                // uid the listener is still told but no session starts.
                cisContext.documentUid?.let { CIS.startEmrtd(token, realm, it, this@CisManager, context) }
            }
        }, R.string.idcheckio_sdk_tutorial_nfc_permission_button))
    }

    /**
     * The chip reading is over: its error, if any, ends the capture (ERROR); otherwise the document
     * is updated and checked.
     */
    fun onNfcEnd(error: ErrorMsg?) {
        error?.let { return fail(it) }
        // Its success comes back as UPDATE_DOCUMENT, which goes on to checkDocument.
        cisContext.documentUid?.let { CIS.updateDocument(token, realm, it, UpdateDocumentRequest(true), this, context) }
    }

    fun stop(wasAborted: Boolean) {
        // Set first, so a callback arriving during the cancellation below is already ignored.
        stopped = true
        handler.removeCallbacksAndMessages(null)
        job.cancel()
        CIS.cancelCurrentTask(wasAborted)
    }

    override fun onCISSuccess(cise: CISEnum, result: Any?, message: String?) {
        if (stopped) return
        when (cise) {
            // With the uid now stored, the second createFolderOrGoOn starts the liveness or calls
            // ready instead of creating another folder.
            CISEnum.CREATE_FOLDER -> (result as? GatewayResponse)?.folderUid?.let {
                cisContext.folderUid = it
                createFolderOrGoOn()
            } ?: fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, message = "No folder created"))
            CISEnum.START_LIVENESS -> (result as? GatewayResponse)?.let {
                cisContext.documentUid = it.documentUid
                cisContext.taskUid = it.taskUid
                // Added before ready, so the parameters handed to onCisReady already carry the
                // liveness token.
                it.token?.let { livenessToken -> captureParams?.addExtraParameters(EnumExtraParameters.TOKEN, livenessToken) }
                ready()
            }
            CISEnum.CREATE_DOCUMENT -> (result as? DocumentResponse)?.let {
                cisContext.documentUid = it.documentUid
                cisContext.taskUid = it.taskUid
                // Only when a chip read is asked and the gateway reports AVAILABLE does the check
                // wait for the chip (onNfcEnd, then updateDocument).
                if (readEmrtd() && it.emrtdStatus == EmrtdStatus.AVAILABLE) {
                    cisListener?.onDocumentCreatedForEmrtd()
                } else {
                    checkDocument()
                }
            }
            // The elvis also fires when captureParams or cisListener is null, since the chain then
            // yields null.
            CISEnum.START_EMRTD -> (result as? GatewayResponse)?.token?.let {
                captureParams?.let { params ->
                    params.addExtraParameters(EnumExtraParameters.TOKEN, it)
                    cisListener?.onStartEmrtd(params)
                }
            } ?: fail(ErrorMsg(IdcheckioError.EMRTD_SESSION_FAILED, message = "No eMRTD session token"))
            CISEnum.UPDATE_DOCUMENT -> checkDocument()
            CISEnum.CHECK_DOCUMENT -> {
                (result as? GatewayResponse)?.taskUid?.let { cisContext.taskUid = it }
                pollTask(0)
            }
            // A task still running on two polls and ENDED on the third gives three GET_TASK calls,
            // the repeats each 1000 ms after the previous answer.
            CISEnum.GET_TASK -> (result as? TaskResponse)?.let {
                when (it.status) {
                    TaskStatus.ENDED -> end()
                    TaskStatus.FAILED -> fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, message = "Task ${it.uid} failed"))
                    else -> pollTask(POLL_DELAY_MS)
                }
            }
            else -> {}
        }
    }

    override fun onCISFailed(cise: CISEnum, error: ErrorMsg) {
        if (!stopped) fail(error)
    }

    /**
     * Runs twice when no folder is given: first to create it, then from CREATE_FOLDER to continue.
     */
    private fun createFolderOrGoOn() {
        val folderUid = cisContext.folderUid
        when {
            folderUid == null -> CIS.createFolder(token, realm, this, context)
            // A missing consent goes as false and a missing reference document as an empty uid.
            isLiveness() -> CIS.startLiveness(token, realm, cisContext.biometricConsent ?: false,
                cisContext.referenceDocUid ?: "", folderUid, this, context)
            else -> ready()
        }
    }

    private fun ready() {
        captureParams?.let { cisListener?.onCisReady(it) }
    }

    private fun checkDocument() {
        // Without a document uid the check is skipped and the known task is polled directly.
        cisContext.documentUid?.let { CIS.checkDocument(token, realm, it, this, context) } ?: pollTask(0)
    }

    private fun pollTask(delayMs: Long) {
        // With no task uid, ONLINE_ERROR is reported and nothing is scheduled.
        val taskUid = cisContext.taskUid ?: return fail(ErrorMsg(IdcheckioError.ONLINE_ERROR, message = "No task to follow"))
        // Even a zero delay is posted, so the call runs after the current callback; stopped is
        // checked again because stop may come first.
        handler.postDelayed({ if (!stopped) CIS.getTask(token, realm, taskUid, WAIT_TIME_S, this, context) }, delayMs)
    }

    private fun end() {
        val result = result ?: IdcheckioResult()
        result.folderUid = cisContext.folderUid
        result.documentUid = cisContext.documentUid
        result.taskUid = cisContext.taskUid
        // toList copies the attachment uids, so later changes to cisContext leave the delivered
        // result alone.
        result.attachmentTaskUids = cisContext.attachmentTaskUids.toList()
        result.attachmentDocumentUids = cisContext.attachmentDocumentUids.toList()
        interactionListener?.onIdcheckioInteraction(IdcheckioInteraction.RESULT, result)
        cisListener?.onEnd(result)
    }

    private fun fail(error: ErrorMsg) {
        // Only logs and reports ERROR to the interaction listener; nothing is cancelled and
        // cisListener is not told.
        LoggingService.writeLog(TAG, "CIS failure: $error", EnumLogLevel.ERROR)
        interactionListener?.onIdcheckioInteraction(IdcheckioInteraction.ERROR, error)
    }

    private fun noConnection() = ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS,
        CisStatus.NO_CONNECTION.errorCode,
        context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access))

    private fun isLiveness() = captureParams?.documentType == DocumentType.LIVENESS

    /**
     * True only for an IntegrityCheck with readEmrtd set; a missing or differently typed parameter
     * gives false.
     */
    private fun readEmrtd() = (captureParams?.parameters?.get(EnumParameters.INTEGRITY_CHECK) as? IntegrityCheck)?.readEmrtd == true

    companion object {
        private const val TAG = "CisManager"
        /**
         * WAIT_TIME_S goes to every getTask as its waitTime; POLL_DELAY_MS separates the polls of
         * an unfinished task.
         */
        private const val WAIT_TIME_S = 10
        private const val POLL_DELAY_MS = 1000L
    }
}
