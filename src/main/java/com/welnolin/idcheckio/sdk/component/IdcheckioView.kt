/*
 * Hosts a document capture session as a Fragment, configured either through the nested Builder,
 * whose fragment arguments onCreate reads back, or through XML attributes read in onInflate.
 * onCreate locks the activity's orientation; once the view exists and the device reports a
 * matching orientation, onViewReady builds the colour theme, initialises the SdkManager on the
 * root view and replays queued interaction registrations. A one-shot layout listener then
 * initialises the capture view, marks the fragment initialized and runs any start() or
 * startOnline() queued earlier. stop() undoes the window, orientation and locale changes and
 * resets the capture state.
 */
package com.welnolin.idcheckio.sdk.component

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

import com.welnolin.android.etrace.RemoteTrace
import com.welnolin.idcheckio.sdk.R
import com.welnolin.idcheckio.sdk.bean.CISContext
import com.welnolin.idcheckio.sdk.bean.CaptureParams
import com.welnolin.idcheckio.sdk.bean.ConfirmationType
import com.welnolin.idcheckio.sdk.bean.DataRequirement
import com.welnolin.idcheckio.sdk.bean.DocumentType
import com.welnolin.idcheckio.sdk.bean.EnumExtraParameters
import com.welnolin.idcheckio.sdk.bean.EnumLogLevel
import com.welnolin.idcheckio.sdk.bean.EnumParameters
import com.welnolin.idcheckio.sdk.bean.Extraction
import com.welnolin.idcheckio.sdk.bean.FaceDetection
import com.welnolin.idcheckio.sdk.bean.FeedbackLevel
import com.welnolin.idcheckio.sdk.bean.FileSize
import com.welnolin.idcheckio.sdk.bean.Forceable
import com.welnolin.idcheckio.sdk.bean.IntegrityCheck
import com.welnolin.idcheckio.sdk.bean.Language
import com.welnolin.idcheckio.sdk.bean.Orientation
import com.welnolin.idcheckio.sdk.bean.Theme
import com.welnolin.idcheckio.sdk.interfaces.ErrorMsg
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioError
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteraction
import com.welnolin.idcheckio.sdk.interfaces.IdcheckioInteractionInterface
import com.welnolin.idcheckio.sdk.interfaces.InitStatus
import com.welnolin.idcheckio.sdk.manager.CisManager
import com.welnolin.idcheckio.sdk.manager.SdkManager
import com.welnolin.idcheckio.sdk.service.log.LoggingService

import java.util.Locale

/**
 * Calls take different paths depending on timing: a listener or registration given before onCreate
 * is stored on the fragment and forwarded later, after onCreate it goes straight to the
 * SdkManager, and a start requested before the first layout pass after onViewReady is queued until
 * GlobalMainLayoutListener sets isInitialized.
 */
class IdcheckioView : Fragment() {

    /**
     * Created in onCreate from the hosting activity and initialised later in onViewReady; it is
     * null before onCreate, which is why several methods fall back to fields on the fragment when
     * it is absent.
     */
    private var sdkManager: SdkManager? = null
    /**
     * Set only by doStartOnline; stop() passes its abort flag to it whether or not the capture had
     * started.
     */
    private var cisManager: CisManager? = null
    /**
     * Parameters for the next capture, filled from Builder arguments in onCreate, from XML in
     * onInflate, or by the add and setDocumentType methods; replaced by a new default instance
     * once a started capture is stopped.
     */
    private var captureParams = CaptureParams()
    /**
     * Selects the branch taken by onConfigurationChanged: onCreate sets 952 to finish the first
     * display, requestPortraitForNfc sets 953 to begin the NFC read.
     */
    private var orientationRequestCode: Int? = null
    /**
     * True while the view exists but onViewReady is waiting for the orientation to settle;
     * onViewReady sets it back to false so a later configuration change does not run it again.
     */
    private var isViewReady: Boolean = false
    /**
     * Set by GlobalMainLayoutListener after the capture view is initialised; until then start()
     * and startOnline() only record their request.
     */
    private var isInitialized = false
    /**
     * Set only after a started capture has been stopped, so onResume and onDetach skip their own
     * teardown afterwards.
     */
    private var isStopped = false
    /**
     * Listener given before the SdkManager exists; onCreate forwards it to the manager and then
     * clears this field.
     */
    private var idcheckioInteractionInterface: IdcheckioInteractionInterface? = null
    /**
     * Activity orientation captured in onCreate before it is overridden, and restored by stop().
     */
    private var initialOrientation: Int? = null

    /**
     * Queued start requests, consumed by checkStart(); cisContext holds the context for a queued
     * online start.
     */
    private var startRequested: Boolean = false
    private var startOnlineRequested: Boolean = false
    private var cisContext: CISContext? = null

    /**
     * Style resource whose IdcheckioCustomize colours override the defaults when onViewReady
     * builds the theme; it is not consulted when a Theme was already supplied.
     */
    @IdRes
    var style: Int? = null
    /**
     * Colours passed to SdkManager.init; if still null when onViewReady runs, they are built from
     * the default style and style.
     */
    private var sdkTheme: Theme? = null
    /**
     * Locale that was the default before checkLanguage switched it; stop() sets it back.
     */
    private var defaultLocale: Locale? = null

    // This is a map containing registered/removed events before the sdk is loaded.
    private var interactionMap: HashMap<IdcheckioInteraction, Pair<Any?, Boolean>> =
        HashMap()

    /**
     * Collects capture settings, listener, style and theme, and build() stores them as fragment
     * arguments so they are kept with the fragment and applied in onCreate. Each setter returns
     * the builder for chaining; theme() and primaryColor() write the same field, so whichever is
     * called last wins.
     */
    class Builder {
        private var captureParams: CaptureParams = CaptureParams()
        private var listener: IdcheckioInteractionInterface? = null
        private var style: Int? = null
        private var theme: Theme? = null

        // Use to pass objects in fragment arguments. onCreate is used with these objects.
        private val arguments = Bundle()

        // Returns the builder's own CaptureParams instance rather than a snapshot, so changes made
        // through it are included by build().
        fun captureParams() = captureParams

        fun docType(documentType: DocumentType): Builder {
            captureParams.documentType = documentType

            return this
        }

        // The generic setters store any value under the given key; the typed setters below are
        // shortcuts that place a value under a fixed key of the same two maps.
        fun <T : Any> parameter(key: EnumParameters, value: T): Builder {
            captureParams.addParameters(key, value)
            return this
        }

        fun <T : Any> extraParameter(key: EnumExtraParameters, value: T): Builder {
            captureParams.addExtraParameters(key, value)
            return this
        }

        fun orientation(orientation: Orientation): Builder {
            captureParams.addParameters(EnumParameters.ORIENTATION, orientation)
            return this
        }

        fun confirmType(confirmationType: ConfirmationType): Builder {
            captureParams.addParameters(EnumParameters.CONFIRM_TYPE, confirmationType)
            return this
        }

        fun confirmAbort(confirmAbort: Boolean): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.CONFIRM_ABORT, confirmAbort)
            return this
        }

        fun feedbackLevel(feedbackLevel: FeedbackLevel): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.FEEDBACK_LEVEL, feedbackLevel)
            return this
        }

        fun manualButtonTimer(timer: Int): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.MANUAL_BUTTON_TIMER, timer)
            return this
        }

        fun adjustCrop(adjustCrop: Boolean): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.ADJUST_CROP, adjustCrop)
            return this
        }

        fun scanBothSides(scanBothSides: Forceable): Builder {
            captureParams.addParameters(EnumParameters.SCAN_BOTH_SIDES, scanBothSides)
            return this
        }

        fun sideOneExtraction(sideOneExtraction: Extraction): Builder {
            captureParams.addParameters(EnumParameters.SIDE_1_EXTRACTION, sideOneExtraction)
            return this
        }

        fun sideTwoExtraction(sideTwoExtraction: Extraction): Builder {
            captureParams.addParameters(EnumParameters.SIDE_2_EXTRACTION, sideTwoExtraction)
            return this
        }

        fun useHd(useHd: Boolean): Builder {
            captureParams.addParameters(EnumParameters.USE_HD, useHd)
            return this
        }

        fun language(language: Language): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.LANGUAGE, language)
            return this
        }

        fun maxPictureFilesize(fileSize: FileSize): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.MAX_PICTURE_FILESIZE, fileSize)
            return this
        }

        fun token(token: String): Builder {
            captureParams.addExtraParameters(EnumExtraParameters.TOKEN, token)
            return this
        }

        fun integrityCheck(integrityCheck: IntegrityCheck): Builder {
            captureParams.addParameters(EnumParameters.INTEGRITY_CHECK, integrityCheck)
            return this
        }

        // Only the first component of the integrity check is set: an existing IntegrityCheck is
        // copied with the new flag, otherwise one is built from the flag alone. A later
        // integrityCheck() call replaces the whole value, this flag included.
        fun readEmrtd(isEmrtd: Boolean): Builder {
            val integrity = captureParams.getParameters(EnumParameters.INTEGRITY_CHECK) as? IntegrityCheck
            val input: IntegrityCheck = if(integrity != null) {
                integrity.copy(isEmrtd)
            } else {
                IntegrityCheck(isEmrtd)
            }
            captureParams.addParameters(EnumParameters.INTEGRITY_CHECK, input)
            return this
        }

        fun listener(listener: IdcheckioInteractionInterface): Builder {
            this.listener = listener
            return this
        }

        // Replaces any theme given earlier with one whose only explicit colour is the primary one.
        fun primaryColor(@ColorInt color: Int): Builder {
            theme = Theme(primaryColor = color)
            return this
        }

        fun theme(theme: Theme): Builder {
            this.theme = theme
            return this
        }

        fun style(@IdRes style: Int): Builder {
            this.style = style
            return this
        }

        // The style and theme keys are written only when set; onCreate reads a missing STYLE key
        // as 0 and treats that as no style.
        fun build(): IdcheckioView {
            arguments.putSerializable(CAPTURE_PARAMS, captureParams)
            arguments.putSerializable(LISTENER, listener)
            style?.let { arguments.putInt(STYLE, it) }
            theme?.let { arguments.putParcelable(THEME, it) }
            return IdcheckioView().apply {
                arguments = this@Builder.arguments
            }
        }
    }

    /**
     * Cleared by stop() on every call, including when no capture had started.
     */
    internal val viewModelStore = ViewModelStore()

    /**
     * Order matters here: the SdkManager is created before the arguments are read, so
     * setInteractionListener hands the listener from the arguments to the manager rather than to
     * the local field.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onCreate()", EnumLogLevel.VERBOSE)

        super.onCreate(savedInstanceState)

        // Dereferences the activity, so the fragment must be attached when onCreate runs.
        Idcheckio.initDagger(this.activity!!.application)

        // Turn off the status bar so that the first fragment can be the full screen.
        this@IdcheckioView.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Prevent device from going to sleep when using the sdk.
        this@IdcheckioView.activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        this@IdcheckioView.activity?.let {
            sdkManager = SdkManager(it, this)
        }

        // Each argument value is applied only when present; a CaptureParams or Theme found here
        // replaces what onInflate may already have set.
        arguments?.let {
            (it.getSerializable(CAPTURE_PARAMS) as? CaptureParams)?.let { captureParams ->
                this.captureParams = captureParams
            }

            (it.getSerializable(LISTENER) as? IdcheckioInteractionInterface)?.let { listener ->
                setInteractionListener(listener)
            }

            // getInt returns 0 for a missing key, so 0 is treated as no style and any existing
            // style is kept.
            it.getInt(STYLE).let {
                if (it != 0) {
                    this.style = it
                }
            }

            it.getParcelable<Theme>(THEME)?.let { theme ->
                this.sdkTheme = theme
            }
        }

        // A listener set on the fragment before onCreate is forwarded now that sdkManager exists,
        // and the field is cleared so it is not forwarded twice.
        idcheckioInteractionInterface?.let {
            setInteractionListener(it)
        }
        idcheckioInteractionInterface = null

        // Change orientation for this fragment.
        initialOrientation = this@IdcheckioView.activity?.requestedOrientation
        (this.captureParams.parameters[EnumParameters.ORIENTATION] as? Orientation
            ?: EnumParameters.ORIENTATION.getSpecialDefaultValue(captureParams.documentType) as? Orientation
            ?: EnumParameters.ORIENTATION.defaultValue as Orientation).let {
            // The orientation comes from the explicit ORIENTATION parameter, else the special
            // default for the document type, else the parameter's general default. Setting 952
            // tells onConfigurationChanged that the coming rotation belongs to the first display.
            orientationRequestCode = 952
            // Each value locks the activity to the matching ActivityInfo orientation; the
            // resulting configuration change is what onConfigurationChanged waits for.
            when (it) {
                Orientation.PORTRAIT -> this@IdcheckioView.activity?.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Orientation.LANDSCAPE -> this@IdcheckioView.activity?.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        LoggingService.writeLog(TAG, "onCreateView()", EnumLogLevel.VERBOSE)
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.idcheckio_sdk_root_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onViewCreated", EnumLogLevel.VERBOSE)

        /**
         * Ensure the current device configuration is the one expected.
         * onViewReady() should be called in the right orientation.
         */
        context?.let {
            // If the device already matches the requested orientation the SDK is prepared now;
            // otherwise isViewReady marks it pending and onConfigurationChanged finishes the work.
            // Example: LANDSCAPE requested while the configuration is portrait makes checkConfig
            // return false, so preparation waits.
            if (checkConfig(it.resources.configuration.orientation)) {
                onViewReady()
            } else {
                isViewReady = true
            }
        }
    }

    /**
     * Resolves the theme, initialises the SdkManager on the root view, replays pending
     * registrations, and registers a layout listener that initialises the capture view after the
     * next layout pass; it does nothing when the fragment has no context.
     */
    @SuppressLint("ResourceType")
    private fun onViewReady() {
        LoggingService.writeLog(TAG, "onViewReady()", EnumLogLevel.VERBOSE)

        context?.let { context ->

            if (sdkTheme == null) {
                /* Retrieve default colors defined in ...res/values/idcheckio_sdk_attrs.xml and
                   apply changes which could come from a style. */
                var backgroundColor: Int
                var primaryColor: Int
                var borderColor: Int
                var foregroundColor: Int

                // Defaults come from DefaultIdcheckioCustomizeStyle with resource colours as
                // fallback; every TypedArray is recycled in a finally block so it is released even
                // if reading throws.
                context.obtainStyledAttributes(
                    R.style.DefaultIdcheckioCustomizeStyle, R.styleable.IdcheckioCustomize
                ).apply {
                    try {
                        backgroundColor = getColor(
                            R.styleable.IdcheckioCustomize_backgroundColor,
                            context.resources.getColor(R.color.idcheckio_sdk_white)
                        )
                        primaryColor = getColor(
                            R.styleable.IdcheckioCustomize_primaryColor,
                            context.resources.getColor(R.color.idcheckio_sdk_blue_welnolin)
                        )
                        borderColor = getColor(
                            R.styleable.IdcheckioCustomize_borderColor,
                            context.resources.getColor(R.color.idcheckio_sdk_white)
                        )
                        foregroundColor = getColor(
                            R.styleable.IdcheckioCustomize_foregroundColor,
                            context.resources.getColor(android.R.color.black)
                        )

                        // Each style colour falls back to the value just read, so a style may
                        // override any subset of the four. Example: a style defining only
                        // primaryColor changes that colour and keeps the other three defaults.
                        style?.let {
                            // Change colors by the ones defined in a style.
                            context.obtainStyledAttributes(
                                it, R.styleable.IdcheckioCustomize
                            ).apply {
                                try {
                                    backgroundColor = getColor(
                                        R.styleable.IdcheckioCustomize_backgroundColor,
                                        backgroundColor
                                    )
                                    primaryColor = getColor(
                                        R.styleable.IdcheckioCustomize_primaryColor,
                                        primaryColor
                                    )
                                    borderColor = getColor(
                                        R.styleable.IdcheckioCustomize_borderColor,
                                        borderColor
                                    )
                                    foregroundColor = getColor(
                                        R.styleable.IdcheckioCustomize_foregroundColor,
                                        foregroundColor
                                    )
                                } finally {
                                    recycle()
                                }
                            }
                        }

                        // Positional order is foreground, border, background, primary, the same
                        // order onInflate uses.
                        sdkTheme = Theme(
                            foregroundColor, borderColor,
                            backgroundColor, primaryColor
                        )
                    } finally {
                        recycle()
                    }
                }
            }

            // SdkManager is initialized here because the whole view should be prepared before setting child views.
            sdkManager?.init(view as FrameLayout, sdkTheme!!)

            // The sdk is now loaded. Registered/removed events can be set.
            for (eventRegistration in interactionMap) {
                // Each pending entry is replayed through the public method, which now reaches the
                // SdkManager; since the map is keyed by interaction, only the last registration
                // made for each interaction is replayed.
                registerInteraction(
                    eventRegistration.key,
                    eventRegistration.value.first,
                    eventRegistration.value.second
                )
            }
            // Cleared after the loop rather than inside it, so the map is not modified while it is
            // being iterated.
            interactionMap.clear()

            // Ends the pending state, so a later configuration change with a valid orientation no
            // longer reaches onViewReady.
            isViewReady = false

            // Used to prepare sdk components when the fragment's view is drawn.
            view?.viewTreeObserver?.addOnGlobalLayoutListener(
                GlobalMainLayoutListener(
                    this,
                    captureParams
                )
            )
        }
    }

    /**
     * Returns false only on a direct conflict: landscape requested with a portrait configuration,
     * or portrait requested with a landscape one. Any other requested orientation, or a missing
     * activity, gives true. Example: SCREEN_ORIENTATION_PORTRAIT requested and
     * ORIENTATION_PORTRAIT reported gives true.
     */
    private fun checkConfig(orientation: Int): Boolean {
        LoggingService.writeLog(TAG, "checkConfig()", EnumLogLevel.VERBOSE)
        return !((activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && orientation == Configuration.ORIENTATION_PORTRAIT)
                || (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && orientation == Configuration.ORIENTATION_LANDSCAPE))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        LoggingService.writeLog(TAG, "onConfigurationChanged", EnumLogLevel.VERBOSE)

        super.onConfigurationChanged(newConfig)
        // The request code set most recently decides what a valid orientation triggers; any other
        // code, including null, leaves only the superclass handling.
        when (orientationRequestCode) {
            // Needs both a non-conflicting orientation and a waiting view, because the change may
            // arrive before onViewCreated has run or after onViewReady already did.
            952 -> {
                // onConfigurationChanged can be called before the view is ready.
                if (checkConfig(newConfig.orientation) && isViewReady) {
                    // The view is ready and the new orientation is valid: init of the sdk.
                    onViewReady()
                }
            }

            953 -> {
                // Starts the NFC read once the portrait orientation requested by
                // requestPortraitForNfc no longer conflicts with the configuration.
                if (checkConfig(newConfig.orientation)) {
                    sdkManager?.startNfc()
                }
            }
        }
    }

    /**
     * Reads theme colours and capture settings from the XML attributes of the fragment tag. The
     * theme is always set here, so onViewReady will not rebuild it from style, though Builder
     * arguments read later in onCreate can still replace both the theme and captureParams.
     */
    @SuppressLint("ResourceType")
    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        LoggingService.writeLog(TAG, "onInflate()", EnumLogLevel.VERBOSE)
        super.onInflate(context, attrs, savedInstanceState)
        var typedArray: TypedArray
        // Customize attributes resolve through the IdcheckioCustomizeStyle theme attribute with
        // DefaultIdcheckioCustomizeStyle as fallback, while the IdcheckioView attributes below are
        // read with no default style.
        context.obtainStyledAttributes(
            attrs, R.styleable.IdcheckioCustomize,
            R.attr.IdcheckioCustomizeStyle, R.style.DefaultIdcheckioCustomizeStyle
        ).apply {
            try {
                typedArray = context.theme.obtainStyledAttributes(
                    attrs,
                    R.styleable.IdcheckioView,
                    0,
                    0
                )

                // By default, black color is applied to the fragment used without any instruction about theme.
                sdkTheme = Theme(
                    getColor(R.styleable.IdcheckioCustomize_foregroundColor, context.resources.getColor(android.R.color.black)),
                    getColor(R.styleable.IdcheckioCustomize_borderColor, context.resources.getColor(R.color.idcheckio_sdk_white)),
                    getColor(R.styleable.IdcheckioCustomize_backgroundColor, context.resources.getColor(R.color.idcheckio_sdk_white)),
                    getColor(R.styleable.IdcheckioCustomize_primaryColor, context.resources.getColor(R.color.idcheckio_sdk_blue_welnolin))
                )

                // Enum attributes are stored as ordinals and mapped back with values()[...]; a
                // missing attribute yields the default's ordinal, and an integer outside the
                // enum's range would throw. Example: no idcheckio_docType attribute gives
                // DocumentType.DISABLED.
                try {
                    // Fill the captureParams with information about what the sdk should scan.
                    captureParams.documentType = DocumentType.values()[typedArray.getInt(
                        R.styleable.IdcheckioView_idcheckio_docType,
                        DocumentType.DISABLED.ordinal
                    )]

                    captureParams.addParameters(
                        EnumParameters.ORIENTATION,
                        Orientation.values()[typedArray.getInt(
                            R.styleable.IdcheckioView_idcheckio_orientation,
                            (EnumParameters.ORIENTATION.defaultValue as Orientation).ordinal
                        )]
                    )

                    captureParams.addParameters(
                        EnumParameters.CONFIRM_TYPE,
                        ConfirmationType.values()[typedArray.getInt(
                            R.styleable.IdcheckioView_idcheckio_confirmType,
                            (EnumParameters.CONFIRM_TYPE.defaultValue as ConfirmationType).ordinal
                        )]
                    )

                    captureParams.addParameters(
                        EnumParameters.USE_HD,
                        typedArray.getBoolean(
                            R.styleable.IdcheckioView_idcheckio_useHd,
                            EnumParameters.USE_HD.defaultValue as Boolean
                        )
                    )

                    captureParams.addParameters(
                        EnumParameters.SCAN_BOTH_SIDES,
                        Forceable.values()[typedArray.getInt(
                            R.styleable.IdcheckioView_idcheckio_scanBothSides,
                            (EnumParameters.SCAN_BOTH_SIDES.defaultValue as Forceable).ordinal
                        )]
                    )

                    // Each side's Extraction is assembled from two separate attributes, a data
                    // requirement and a face setting.
                    val sideOneParams = getSideOneExtractionParams(typedArray)
                    val sideTwoParams = getSideTwoExtractionParams(typedArray)
                    captureParams.addParameters(EnumParameters.SIDE_1_EXTRACTION, sideOneParams)
                    captureParams.addParameters(EnumParameters.SIDE_2_EXTRACTION, sideTwoParams)
                } finally {
                    // Recycled before the outer array, which the enclosing finally releases.
                    typedArray.recycle()
                }
            } finally {
                recycle()
            }
        }
    }

    /**
     * Builds the side-one Extraction; each missing attribute falls back to the matching field,
     * codeline or face, of SIDE_1_EXTRACTION's default.
     */
    private fun getSideOneExtractionParams(typedArray: TypedArray): Extraction {
        val dataRequirement1 = DataRequirement.values()[typedArray.getInt(
            R.styleable.IdcheckioView_idcheckio_sideOneDataRequirement,
            (EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction).codeline.ordinal
        )]
        val extractFace1 = FaceDetection.values()[typedArray.getInt(
            R.styleable.IdcheckioView_idcheckio_sideOneExtractFace,
            (EnumParameters.SIDE_1_EXTRACTION.defaultValue as Extraction).face.ordinal
        )]
        return Extraction(dataRequirement1, extractFace1)
    }

    /**
     * Same as the side-one builder, using the side-two attributes and SIDE_2_EXTRACTION's default.
     */
    private fun getSideTwoExtractionParams(typedArray: TypedArray): Extraction {
        val dataRequirement2 = DataRequirement.values()[typedArray.getInt(
            R.styleable.IdcheckioView_idcheckio_sideTwoDataRequirement,
            (EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction).codeline.ordinal
        )]
        val extractFace2 = FaceDetection.values()[typedArray.getInt(
            R.styleable.IdcheckioView_idcheckio_sideTwoExtractFace,
            (EnumParameters.SIDE_2_EXTRACTION.defaultValue as Extraction).face.ordinal
        )]
        return Extraction(dataRequirement2, extractFace2)
    }

    /**
     * On each resume, checks whether the session should still be running and otherwise tears
     * everything down and leaves the screen.
     */
    override fun onResume() {
        super.onResume()

        LoggingService.writeLog(TAG, "onResume()", EnumLogLevel.VERBOSE)

        // Active when the manager does not need to be started, or needs it and is started; with no
        // manager the result is false. Example: shouldSdkManagerBeStarted true and isStarted false
        // gives false, which triggers the teardown below.
        val isContextStillActive = sdkManager?.run {
            if (!this.shouldSdkManagerBeStarted) {
                true
            } else {
                this.isStarted
            }
        } ?: false
        LoggingService.writeLog(TAG, "isContextStillActive = $isContextStillActive", EnumLogLevel.DEBUG)
        // Skipped once a started capture has been stopped, so a later resume does not repeat the
        // teardown.
        if (!isContextStillActive && !isStopped) {
            stop()
            Idcheckio.msgHandler.stop()
            Idcheckio.clearVideoDir(requireContext())
            // Idcheckio.stop() runs on the thread pool rather than the main thread, and the back
            // press is issued without waiting for it.
            AsyncTask.THREAD_POOL_EXECUTOR.execute { Idcheckio.stop() }
            requireActivity().onBackPressed()
        }
    }

    /**
     * Stops the capture when the fragment leaves its activity, unless a started capture was
     * already stopped.
     */
    override fun onDetach() {
        LoggingService.writeLog(TAG, "onDetach()", EnumLogLevel.VERBOSE)
        LoggingService.writeLog(TAG, "Stopping SDK", EnumLogLevel.INFO)
        if (!isStopped) {
            stop()
        }
        super.onDetach()
    }

    /********************************************************************************
     * API                                                                          *
     *******************************************************************************/

    /**
     * Adds a parameter to the capture.
     *
     * @param params Key of the parameter.
     * @param value Value of the parameter.
     */
    fun addParameters(params: EnumParameters, value: Any) =
        if (sdkManager?.isStarted == false) {
            // Accepted only while a manager exists and reports not started; otherwise the change
            // is not applied, an ALREADY_RUNNING error is sent through the manager and a warning
            // is logged.
            captureParams.addParameters(params, value)
        } else {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(IdcheckioError.ALREADY_RUNNING, message = "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.")
            )
            LoggingService.writeLog(TAG, "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.", EnumLogLevel.WARN)
        }

    /**
     * Adds a parameter which is unnecessary for the application usage to the scan (e.g. a debugging parameter).
     *
     * @param key Extra key of the parameter.
     * @param value Value of the parameter.
     */
    fun addExtraParameters(key: EnumExtraParameters, value: Any) =
        if (sdkManager?.isStarted == false) {
            // Same rule as addParameters: applied only while the manager exists and reports not
            // started.
            captureParams.addExtraParameters(key, value)
        } else {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(IdcheckioError.ALREADY_RUNNING, message = "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.")
            )
            LoggingService.writeLog(TAG,"You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.", EnumLogLevel.WARN)
        }

    /**
     * Sets the type of document (driver-license, passport, ...) to be scanned.
     *
     * @param documentType Type of the document.
     */
    fun setDocumentType(documentType: DocumentType) =
        if (sdkManager?.isStarted == false) {
            // Same rule as addParameters: the document type changes only while the manager exists
            // and reports not started.
            captureParams.documentType = documentType
        } else {
            sdkManager?.onIdcheckioInteraction(
                IdcheckioInteraction.ERROR,
                ErrorMsg(IdcheckioError.ALREADY_RUNNING, message = "You can't change parameters when the sdk is started. Change them before calling the IdcheckioView.start() method.")
            )
            LoggingService.writeLog(TAG, "You can't change parameters when the sdk is started.Change them before calling the IdcheckioView.start() method.", EnumLogLevel.WARN)
        }

    /**
     * Sets a [IdcheckioInteractionInterface] which gets the result of the scan, errors, and events' status.
     *
     * @param listener An implementation of the [IdcheckioInteractionInterface].
     */
    fun setInteractionListener(listener: IdcheckioInteractionInterface) =
        sdkManager?.setInteractionListener(listener) ?: run {
            // Before onCreate there is no manager, so the listener is kept here and forwarded in
            // onCreate.
            this.idcheckioInteractionInterface = listener
        }

    /**
     * Registers an event in order to get notified when an interaction is made.
     * This method has to be used after setting the [IdcheckioInteractionInterface] of the sdk.
     *
     * @param interaction The event which needs to be registered.
     * @param optionalObject The object which might be delivered with the event.
     */
    fun registerInteraction(interaction: IdcheckioInteraction, optionalObject: Any?) =
        registerInteraction(interaction, optionalObject, true)

    /**
     * Registers an event in order to get notified when an interaction is made.
     * This method has to be used after setting the [IdcheckioInteractionInterface] of the sdk.
     *
     * @param interaction The event which needs to be registered.
     * @param optionalObject The object which might be delivered with the event.
     * @param overwriteIfPresent For DATA, QUAD and UI: set to true if the listener should take these
     *                           events over from the sdk's own screen (it alone gets them and
     *                           answers with their commands), false to get them alongside it.
     */
    fun registerInteraction(interaction: IdcheckioInteraction,
                                    optionalObject: Any?,
                                    overwriteIfPresent: Boolean) =
        sdkManager?.registerInteraction(interaction, optionalObject, overwriteIfPresent) ?: run {
            // Without a manager the registration waits in interactionMap and is replayed by
            // onViewReady; registering the same interaction again replaces the waiting entry.
            interactionMap[interaction] = Pair(optionalObject, overwriteIfPresent)
        }

    /**
     * Removes the current event on which the sdk was registered.
     * This method has to be used after setting the [IdcheckioInteractionInterface] of the sdk.
     *
     * @param interaction The event to remove
     */
    fun removeInteraction(interaction: IdcheckioInteraction) {
            // Without a manager the waiting registration is dropped, so onViewReady will not
            // replay it.
            sdkManager?.removeInteraction(interaction) ?: run {
                interactionMap.remove(interaction)
            }
    }

    /**
     * Requests the portrait orientation before reading the NFC chip.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    internal fun requestPortraitForNfc() {
        // 953 makes onConfigurationChanged start the NFC read once the rotation to portrait is
        // reported.
        orientationRequestCode = 953
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Starts process of scan.
     * Sdk interaction observation has to be prepared.
     * Sdk parameters have to be set.
     */
    fun start() {
        // Three cases: before initialization the request is queued; when not started, it proceeds
        // according to Idcheckio.initStatus; when already started, an ALREADY_RUNNING error is
        // reported.
        if (isInitialized) {
            if (sdkManager?.isStarted == false) {
                // Applies the requested language before starting so the capture screens use it;
                // stop() restores the previous locale.
                checkLanguage()
                when (Idcheckio.initStatus) {
                    InitStatus.SUCCESS -> {
                        sdkManager?.start(captureParams)
                    }
                    // WAITING_FOR_RESTART restarts the SDK API first, then starts exactly as in
                    // the SUCCESS case.
                    InitStatus.WAITING_FOR_RESTART -> {
                        Idcheckio.startOrRestartSdkApi(activity!!, true)
                        sdkManager?.start(captureParams)
                    }
                    else -> {
                        // Any other status means activation has not succeeded, so no capture
                        // starts and NOT_ACTIVATED is reported.
                        LoggingService.writeLog(
                            TAG,
                            "IdcheckioView is not initialized. Please take a look at Idcheckio.",
                            EnumLogLevel.WARN)
                        sdkManager?.onIdcheckioInteraction(
                            IdcheckioInteraction.ERROR,
                            ErrorMsg(
                                IdcheckioError.NOT_ACTIVATED,
                                message = "The idcheckiosdk is not activated. Look at Idcheckio.activate(...)"
                            )
                        )
                    }
                }
            } else {
                sdkManager?.onIdcheckioInteraction(
                    IdcheckioInteraction.ERROR,
                    ErrorMsg(
                        IdcheckioError.ALREADY_RUNNING,
                        message = "The idcheckiosdk is already running"
                    )
                )
            }
        } else {
            // Replayed by checkStart() once GlobalMainLayoutListener has initialised the view.
            startRequested = true
        }
    }

    /**
     * Starts process of scan with online services.
     * Sdk interaction observation has to be prepared.
     * Sdk parameters have to be set.
     */
    fun startOnline(cisContext: CISContext? = null) {
        // A missing context becomes a default CISContext, so both the direct path and the queued
        // one carry a non-null context.
        val ctx = cisContext ?: CISContext()
        if (isInitialized) {
            if (sdkManager?.isStarted == false) {
                checkLanguage()
                when (Idcheckio.initStatus) {
                    InitStatus.SUCCESS -> {
                        doStartOnline(ctx)
                    }
                    InitStatus.WAITING_FOR_RESTART -> {
                        Idcheckio.startOrRestartSdkApi(activity!!, true)
                        doStartOnline(ctx)
                    }
                    else -> {
                        LoggingService.writeLog(
                            TAG,
                            "IdcheckioView is not initialized. Please take a look at Idcheckio.",
                            EnumLogLevel.WARN)
                        sdkManager?.onIdcheckioInteraction(
                            IdcheckioInteraction.ERROR,
                            ErrorMsg(
                                IdcheckioError.NOT_ACTIVATED,
                                message = "The idcheckiosdk is not activated. Look at Idcheckio.activate(...)"
                            )
                        )
                    }
                }
            } else {
                sdkManager!!.onIdcheckioInteraction(
                    IdcheckioInteraction.ERROR,
                    ErrorMsg(
                        IdcheckioError.ALREADY_RUNNING,
                        message = "The idcheckiosdk is already running"
                    )
                )
            }
        } else {
            // The context is stored with the flag because checkStart passes it back to
            // startOnline.
            startOnlineRequested = true
            this.cisContext = ctx
        }
    }

    /**
     * Stops process of scan.
     */
    fun stop(wasAborted: Boolean = false) {
        /**
         * Restore orientation of the activity contained by the view.
         * Otherwise, the activity keeps the orientation a fragment requested.
         */
        initialOrientation?.let { activity?.requestedOrientation = it }

        // Restores the locale saved by checkLanguage, only if a language had been applied.
        defaultLocale?.let {
            setLocale(it)
        }

        // Undoes the full-screen and keep-screen-on flags added in onCreate.
        this@IdcheckioView.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this@IdcheckioView.activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Runs before the started check, so an online session is stopped even when the capture
        // itself never started.
        cisManager?.stop(wasAborted)

        viewModelStore.clear()

        // The steps above run on every call; when the manager reports not started, the function
        // returns here and captureParams, isInitialized and isStopped keep their values.
        if (sdkManager?.isStarted == false) {
            return
        }

        if (wasAborted) {
            RemoteTrace.trace("[ABORT] User aborted the session")
        }

        // A new CaptureParams means parameters must be set again before another capture, and
        // isInitialized false makes a later start() queue instead of running.
        captureParams = CaptureParams()
        isInitialized = false
        sdkManager?.stop()
        isStopped = true
    }

    /********************************************************************************
     * Inner classes                                                                *
     *******************************************************************************/

    /**
     * Finishes the sdk preparation once the fragment's view has been laid out.
     * Confer the documentation of [ViewTreeObserver.OnGlobalLayoutListener.onGlobalLayout].
     */
    class GlobalMainLayoutListener(val idcheckioView: IdcheckioView,
                                   val captureParams: CaptureParams) :
            ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Runs on the first layout pass after onViewReady registers it and unregisters itself
         * first, so initView and the queued start happen once per registration.
         */
        override fun onGlobalLayout() {
            idcheckioView.view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

            /**
             * The incoming call from the sdk delegate can be very fast so this method
             * ensures that all the view's component are initialized before starting capture.
             */
            idcheckioView.sdkManager?.initView(captureParams)

            // Lets start() and startOnline() run immediately instead of queuing, now that the
            // view components exist (a start before this point has no capture screen).
            idcheckioView.isInitialized = true
            // Replays a start() or startOnline() that was requested before this point.
            idcheckioView.checkStart()
        }
    }

    // Start if start() method has been requested before.
    private fun checkStart() {
        LoggingService.writeLog(TAG, "checkStart()", EnumLogLevel.VERBOSE)
        // start() takes precedence: if both were requested, only start() runs and
        // startOnlineRequested stays set.
        if (startRequested) {
            startRequested = false
            start()
        } else if(startOnlineRequested) {
            startOnlineRequested = false
            // startOnline now sees isInitialized true, so it runs instead of queuing again; the
            // saved context is cleared afterwards.
            startOnline(cisContext!!)
            cisContext = null
        }
    }

    private fun doStartOnline(cisContext: CISContext) {
        // Creates the online-service manager over the SdkManager's view model and links the two
        // both ways before activate is called with the current captureParams; context and
        // sdkManager must be non-null here.
        this.cisManager = CisManager(context!!, cisContext, sdkManager!!.viewModel(), this)
        sdkManager!!.cisManager = this.cisManager

        this.cisManager?.setInteractionListener(sdkManager!!)

        this.cisManager?.activate(captureParams, sdkManager!!)
    }

    private fun checkLanguage() {
        // Acts only when a LANGUAGE extra parameter is set, using its toString() as the locale's
        // language; the current default is saved first so stop() can restore it.
        captureParams.extraParameters[EnumExtraParameters.LANGUAGE]?.let { lang ->
            defaultLocale = Locale.getDefault()
            setLocale(Locale(lang.toString()))
        }
    }

    private fun setLocale(locale: Locale) {
        // Changes both the JVM default locale and this fragment context's resource configuration;
        // API 24 and later use setLocale, earlier versions assign the locale field.
        Locale.setDefault(locale)
        val localeConfiguration = Configuration()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            localeConfiguration.setLocale(locale)
        } else {
            localeConfiguration.locale = locale
        }

        context?.let {
            it.resources.updateConfiguration(localeConfiguration, it.resources.displayMetrics)
        }
    }

    /**
     * Used to pass objects as arguments.
     */
    companion object {
        /**
         * Bundle keys shared by Builder.build() and onCreate; both sides must use the same
         * constants for the arguments to be found.
         */
        private const val TAG = "IdcheckioView"
        private const val CAPTURE_PARAMS = "CAPTURE_PARAMS"
        private const val LISTENER = "LISTENER"
        private const val STYLE = "STYLE"
        private const val THEME = "THEME"
    }
}
