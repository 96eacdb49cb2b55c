/*
 * Wraps the identity-check gateway calls (folder, document, attachment, task, liveness and eMRTD)
 * as fire-and-forget operations that report back through a CISInterface. Each public method sets
 * the one-time token on TokenAuthInterceptor, stores the caller's callback in a shared field and
 * launches a coroutine on the main thread. That coroutine calls the matching repository and maps
 * its ResultWrapper onto onCisSuccess or onCisFailed. Those two methods forward to the stored
 * callback, so every result goes to whichever callback was stored last. cancelCurrentTask clears
 * that callback, which stops delivery of any result still in flight.
 */
package com.welnolin.idcheckio.sdk.component

import android.content.Context

import com.welnolin.idcheckio.gateway.model.CisStatus
import com.welnolin.idcheckio.gateway.model.request.document.DocumentRequest
import com.welnolin.idcheckio.gateway.model.request.document.StartEmrtdRequest
import com.welnolin.idcheckio.gateway.model.request.document.UpdateDocumentRequest
import com.welnolin.idcheckio.gateway.model.response.DocumentResponse
import com.welnolin.idcheckio.gateway.model.response.GatewayResponse
import com.welnolin.idcheckio.gateway.model.response.TaskResponse
import com.welnolin.idcheckio.gateway.network.helper.ResultWrapper
import com.welnolin.idcheckio.gateway.network.interceptor.TokenAuthInterceptor
import com.welnolin.idcheckio.gateway.repository.RepositoryManager
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.cis.CISEnum
import com.welnolin.idcheckio.sdk.interfaces.cis.CISInterface
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Singleton scope whose coroutines all run on the main dispatcher under one replaceable parent
 * job.
 */
object CIS: CoroutineScope {
    /**
     * Parent of every launched request; cancelling it cancels all in-flight calls at once.
     */
    private lateinit var job: Job
    /**
     * Single listener shared by all operations: a second call made before the first finishes
     * overwrites it, so the earlier result is delivered to the newer listener. A null value makes
     * both dispatch methods drop results silently.
     */
    private var callback: CISInterface? = null

    /**
     * A cancelled Job cannot start new children, so after a cancel a fresh one is needed before
     * launch can run anything again.
     */
    private fun reinitJob() {
        job = Job()
    }

    /**
     * With userAborted false the running requests keep going, but their results are dropped
     * because the callback is cleared below; only with true are they actually cancelled.
     */
    fun cancelCurrentTask(userAborted: Boolean = false) {
        LoggingService.writeLog(TAG, "cancelCurrentTask : userAborted=$userAborted", EnumLogLevel.DEBUG)

        if (userAborted) {
            // cancel the running job and replace it with a fresh one
            if(job.isActive) {
                LoggingService.writeLog(
                    TAG,
                    "userAborted = true -> cancel current (active) job ($job)",
                    EnumLogLevel.WARN
                )
                // Cancelling the parent cancels every coroutine launched from this scope, not only
                // the latest request.
                job.cancel()

                // Replaced right away so later calls, which read job through coroutineContext,
                // launch under a live parent.
                reinitJob()
            }
        }

        // Runs in both cases, so no result reaches the old listener after this call.
        callback = null
    }

    private val repositoryManager = RepositoryManager()

    /**
     * Property initializers run in declaration order, so repositoryManager exists before it is
     * injected here; the job is created only after injection.
     */
    init {
        Idcheckio.sdkAppComponent.inject(repositoryManager)
        reinitJob()
    }

    /**
     * A getter rather than a stored value, so each launch picks up the job that is current at that
     * moment, including one replaced by reinitJob.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    /**
     * Asks the document repository to start an eMRTD step for the document and reports the
     * response under START_EMRTD.
     */
    fun startEmrtd(
        token: String,
        realm: String,
        documentUid: String,
        callback: CISInterface,
        context: Context
    ) {
        LoggingService.writeLog(TAG, "startEmrtd", EnumLogLevel.DEBUG)
        // The token is set before launching so the interceptor has it when the request goes out.
        // Calls made close together share this one slot, so the last token set is the one in
        // place.
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        // Dispatchers.Main here matches the scope's own dispatcher, so this behaves like the plain
        // launch used elsewhere.
        launch(Dispatchers.Main) {
            val wrapper = repositoryManager.documentRepository.startEmrtd(
                realm,
                documentUid,
                StartEmrtdRequest()
            )
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.START_EMRTD, wrapper.value)
                }
                is ResultWrapper.NetworkError -> {
                    // Network failures take a fixed code from CisStatus.NO_CONNECTION and a
                    // localized message; context is used only to resolve this string.
                    onCisFailed(CISEnum.START_EMRTD, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS, CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    // Server-side failures pass the gateway's own code and message through
                    // unchanged.
                    onCisFailed(CISEnum.START_EMRTD, ErrorMsg(IdcheckioError.ONLINE_ERROR, wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Sends the update request for the document. Success carries no payload: UPDATE_DOCUMENT
     * always reports null.
     */
    fun updateDocument(
        token: String,
        realm: String,
        documentUid: String,
        updateDocumentRequest: UpdateDocumentRequest,
        callback: CISInterface,
        context: Context
    ) {
        LoggingService.writeLog(TAG, "updateDocument", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch(Dispatchers.Main) {
            val wrapper = repositoryManager.documentRepository.updateDocument(
                realm,
                documentUid,
                updateDocumentRequest
            )
            when (wrapper) {
                is ResultWrapper.Success -> {
                    // The response value is ignored and null is passed instead.
                    onCisSuccess(CISEnum.UPDATE_DOCUMENT, null)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.UPDATE_DOCUMENT, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS, CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.UPDATE_DOCUMENT, ErrorMsg(IdcheckioError.ONLINE_ERROR, wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Every known operation forwards the same way; the branches differ only in which enum they
     * match.
     */
    private fun onCisFailed(cisEnum: CISEnum, errMsg: Any?) {
        when (cisEnum) {
            CISEnum.CREATE_FOLDER -> {
                // The cast is unchecked: every caller here passes an ErrorMsg, and anything else
                // would throw ClassCastException. With no stored callback, the elvis simply
                // returns.
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.CREATE_DOCUMENT -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.CHECK_DOCUMENT -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.GET_TASK -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.ADD_ATTACHMENT -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.START_LIVENESS -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.START_EMRTD -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            CISEnum.UPDATE_DOCUMENT -> {
                callback?.onCISFailed(cisEnum, errMsg as ErrorMsg) ?: return
            }
            // UNKNOWN is never reported to the listener.
            CISEnum.UNKNOWN -> return
        }
    }

    /**
     * Narrows the raw repository value to the type each operation reports. Because the casts are
     * safe casts, a value of any other type reaches the callback as null rather than throwing.
     */
    private fun onCisSuccess(cisEnum: CISEnum, okMsg: Any?, tag: String? = null) {
        when (cisEnum) {
            CISEnum.CREATE_FOLDER -> {
                // The elvis return only fires when the callback is null; in every branch the
                // method ends after the call either way.
                callback?.onCISSuccess(cisEnum, okMsg as? GatewayResponse) ?: return
            }
            CISEnum.CREATE_DOCUMENT -> {
                callback?.onCISSuccess(cisEnum, okMsg as? DocumentResponse) ?: return
            }
            CISEnum.CHECK_DOCUMENT -> {
                callback?.onCISSuccess(cisEnum, okMsg as? GatewayResponse) ?: return
            }
            CISEnum.GET_TASK -> {
                callback?.onCISSuccess(cisEnum, okMsg as? TaskResponse) ?: return
            }
            CISEnum.ADD_ATTACHMENT -> {
                // Only this operation forwards the tag, which carries the taskUid given to
                // addAttachment.
                callback?.onCISSuccess(cisEnum, okMsg as? GatewayResponse, tag)
            }
            CISEnum.START_LIVENESS -> {
                callback?.onCISSuccess(cisEnum, okMsg as? GatewayResponse)
            }
            CISEnum.START_EMRTD -> {
                callback?.onCISSuccess(cisEnum, okMsg as? GatewayResponse)
            }
            CISEnum.UPDATE_DOCUMENT -> {
                // Always null, whatever the repository returned.
                callback?.onCISSuccess(cisEnum, null)
            }
            else -> return
        }
    }

    /**
     * Uploads the bytes under filename into the given folder. taskUid is not sent; it is echoed
     * back as the success tag so the caller can match the result, and it is absent on failure.
     */
    fun addAttachment(
        token: String,
        realm: String,
        folderUid: String,
        callback: CISInterface,
        content: ByteArray,
        filename: String,
        context: Context,
        taskUid: String? = null
    ) {
        LoggingService.writeLog(TAG, "addAttachment", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch {
            // Goes through the file repository rather than the document repository, with the
            // folder as target.
            val wrapper = repositoryManager.fileRepository.addAttachment(realm, folderUid, content, filename)
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.ADD_ATTACHMENT, wrapper.value, taskUid)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.ADD_ATTACHMENT, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS,
                        CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.ADD_ATTACHMENT, ErrorMsg(IdcheckioError.ONLINE_ERROR,
                        wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Runs the gateway check on an existing document and reports the raw response under
     * CHECK_DOCUMENT.
     */
    fun checkDocument(token: String, realm: String, documentUid: String, callback: CISInterface, context: Context) {
        LoggingService.writeLog(TAG, "checkDocument", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch {
            val wrapper = repositoryManager.documentRepository.checkDocument(realm, documentUid)
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.CHECK_DOCUMENT, wrapper.value)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.CHECK_DOCUMENT, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS,
                        CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.CHECK_DOCUMENT, ErrorMsg(IdcheckioError.ONLINE_ERROR,
                        wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Creates a document in the given folder from documentRequest. It is the only operation whose
     * success value is narrowed to DocumentResponse.
     */
    fun createDocument(
        token: String,
        realm: String,
        folderUid: String,
        documentRequest: DocumentRequest,
        callback: CISInterface,
        context: Context
    ) {
        LoggingService.writeLog(TAG, "createDocument", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch {
            val wrapper = repositoryManager.documentRepository.createDocument(realm, folderUid,
                documentRequest)
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.CREATE_DOCUMENT, wrapper.value)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.CREATE_DOCUMENT, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS,
                        CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.CREATE_DOCUMENT, ErrorMsg(IdcheckioError.ONLINE_ERROR,
                        wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Creates a folder in the realm through the file repository's createFile and reports the
     * response as a GatewayResponse.
     */
    fun createFolder(token: String, realm: String, callback: CISInterface, context: Context) {
        LoggingService.writeLog(TAG, "createFolder", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch {
            val wrapper = repositoryManager.fileRepository.createFile(realm)
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.CREATE_FOLDER, wrapper.value)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.CREATE_FOLDER, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS,
                        CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.CREATE_FOLDER, ErrorMsg(IdcheckioError.ONLINE_ERROR,
                        wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Fetches a task by uid and passes waitTime through to the task repository unchanged. Success
     * is narrowed to TaskResponse.
     */
    fun getTask(
        token: String,
        realm: String,
        taskUid: String,
        waitTime: Int,
        callback: CISInterface,
        context: Context
    ) {
        LoggingService.writeLog(TAG, "getTask", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch {
            // The coroutine suspends here until the repository returns, so a long waitTime holds
            // the launched job open; cancelCurrentTask(true) is the way to stop it.
            val wrapper = repositoryManager.taskRepository.getTask(realm, taskUid, waitTime)
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.GET_TASK, wrapper.value)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.GET_TASK, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS, CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.GET_TASK, ErrorMsg(IdcheckioError.ONLINE_ERROR, wrapper.code, wrapper.message))
                }
            }
        }
    }

    /**
     * Starts a liveness session for the reference document, passing the consent flag through as
     * given.
     */
    fun startLiveness(
        token: String,
        realm: String,
        biometricConsent: Boolean,
        referenceDocumentUid: String,
        folderUid: String?,
        callback: CISInterface,
        context: Context
    ) {
        LoggingService.writeLog(TAG, "startLiveness", EnumLogLevel.DEBUG)
        TokenAuthInterceptor.updateOneTimeToken(token)
        this.callback = callback
        launch {
            // folderUid may be null and is handed to the repository as is; note that the argument
            // order differs from this method's parameter order.
            val wrapper = repositoryManager.livenessRepository.startLiveness(realm, folderUid,
                biometricConsent, referenceDocumentUid)
            when (wrapper) {
                is ResultWrapper.Success -> {
                    onCisSuccess(CISEnum.START_LIVENESS, wrapper.value)
                }
                is ResultWrapper.NetworkError -> {
                    onCisFailed(CISEnum.START_LIVENESS, ErrorMsg(IdcheckioError.NO_INTERNET_ACCESS,
                        CisStatus.NO_CONNECTION.errorCode, context.resources.getString(R.string.idcheckio_sdk_error_no_internet_access)))
                }
                is ResultWrapper.GenericError -> {
                    onCisFailed(CISEnum.START_LIVENESS, ErrorMsg(IdcheckioError.ONLINE_ERROR,
                        wrapper.code, wrapper.message))
                }
            }
        }
    }


    /**
     * Log tag used for every debug and warning message written by this object.
     */
    private const val TAG = "CIS"
}
