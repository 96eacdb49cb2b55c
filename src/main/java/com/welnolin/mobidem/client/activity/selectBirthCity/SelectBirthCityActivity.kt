/*
 * Lets the user pick a birthplace from the candidate places of an Account passed in through
 * createIntent, then sends the chosen place's insee code to the server. onCreate fills a spinner
 * from the candidates and keeps selectedIndex in step with it. onContinueClicked reads that index,
 * sets isLoading and asks ApiUtils for a client before starting the asynchronous select call. Each
 * result is posted back to the UI thread: success hands off to the workflow manager service, and
 * every failure path ends in onError. updateUiFromStates derives the loading wheel and the button
 * state from isLoading and selectedIndex.
 */
package com.welnolin.mobidem.client.activity.selectBirthCity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import com.welnolin.mobidem.client.R
import com.welnolin.mobidem.client.activity.HistoryManagerActivity
import com.welnolin.mobidem.client.activity.WebviewActivity
import com.welnolin.mobidem.client.exception.TokenException
import com.welnolin.mobidem.client.utils.ApiUtils
import com.welnolin.mobidem.client.utils.IntentUtils

import io.swagger.client.ApiCallback
import io.swagger.client.ApiClient
import io.swagger.client.ApiException
import io.swagger.client.api.AccountApi
import io.swagger.client.model.Account
import io.swagger.client.model.Place

/**
 * Activity used to select / confirm the place of birth of the user
 * among the candidate birth places of the account.
 */
class SelectBirthCityActivity : HistoryManagerActivity() {

    /**
     * Spinner item wrapping a place, displayed by its display name.
     */
    class CustomPlace(private val place: Place) {

        /**
         * ArrayAdapter renders each item by calling toString, so this is the text the spinner
         * shows.
         */
        override fun toString(): String {
            return place.displayName
        }
    }

    /** Current state */
    private lateinit var account: Account
    private var isLoading = false
    /**
     * Mirrors the spinner position, and -1 means nothing is selected, which disables the continue
     * button.
     */
    private var selectedIndex = 0

    /** ApiCallback to handle the result of the birth place selection request */
    val httpResultCallback = object : ApiCallback<Void> {
        override fun onFailure(e: ApiException, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
            // The callback may be invoked off the main thread, so UI work is posted with
            // runOnUiThread.
            runOnUiThread {
                onError()
            }
        }

        override fun onUploadProgress(bytesWritten: Long, contentLength: Long, done: Boolean) = Unit
        override fun onDownloadProgress(bytesRead: Long, contentLength: Long, done: Boolean) = Unit

        override fun onSuccess(result: Void?, statusCode: Int, responseHeaders: MutableMap<String, MutableList<String>>?) {
            runOnUiThread {
                postSuccessfulGoToNextPage()
            }
        }
    }

    /** Event to validate the current selected place */
    private fun onContinueClicked() {
        if (selectedIndex < 0) {
            // invalid list index for now.
            return
        }

        val selectedPlace = account.candidateBirthplaces[selectedIndex]
        val selectedInsee = selectedPlace.insee

        // Showing the wheel and disabling the button before the request prevents a second tap from
        // sending a duplicate selection.
        isLoading = true
        updateUiFromStates()
        ApiUtils.getApiClient(this, object : ApiUtils.ApiClientReadyCallback {
            override fun onApiClientReady(apiClient: ApiClient?) {
                try {
                    val accountApi = AccountApi().apply {
                        this.apiClient = apiClient
                    }
                    accountApi.candidateBirthplaceSelectAsync(selectedInsee, httpResultCallback)
                } catch (e: Throwable) {
                    runOnUiThread {
                        onError()
                    }
                }
            }

            override fun onFailApiClientRetrieve(e: TokenException?) {
                runOnUiThread {
                    onError()
                }
            }
        })
    }

    /** Event called in case of error */
    fun onError() {
        isLoading = false
        updateUiFromStates()
        // Loading is cleared first, so the button and wheel show the idle state before reInitApp
        // runs.
        IntentUtils.reInitApp(this, R.string.account_create_error)
    }

    /** Event to open a webview to a static web page */
    private fun onLinkClicked() {
        val intent = WebviewActivity.createIntent(this, "https://www.contact-help.example/contact/")
        startActivity(intent)
    }

    /** Helper function opening the workflow manager service to go to the next page */
    fun postSuccessfulGoToNextPage() {
        IntentUtils.openWorkflowManagerService(this@SelectBirthCityActivity)
    }

    /** Helper function to refresh the UI */
    private fun updateUiFromStates() {
        findViewById<ProgressBar>(R.id.loading_wheel).visibility = if (isLoading) View.VISIBLE else View.GONE
        // The button is enabled only when the screen is idle and an item is selected. For example,
        // isLoading false with selectedIndex 0 enables it, while selectedIndex -1 disables it.
        findViewById<Button>(R.id.item_next_button).isEnabled = !isLoading && selectedIndex >= 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_birth_city)

        // toolbar with a back button
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The title is blanked, so the toolbar shows only the back button.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        showBackButton()

        // verify the existence of the Account object and save its reference
        account = (intent.getSerializableExtra(KEY_ACCOUNT) as? Account) ?: throw IllegalArgumentException("No Account was passed to this Activity, abnormal!")

        // fill the spinner list
        val listItems = (account.candidateBirthplaces ?: emptyList()).map {
            CustomPlace(it)
        }
        val dataAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listItems)
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner).adapter = dataAdapter
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions match indexes into account.candidateBirthplaces because listItems was
                // mapped from that list in the same order.
                selectedIndex = position
                updateUiFromStates()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selectedIndex = -1
                updateUiFromStates()
            }
        }

        findViewById<AppCompatButton>(R.id.item_next_button).setOnClickListener { onContinueClicked() }
        findViewById<AppCompatTextView>(R.id.link_city_not_found).setOnClickListener { onLinkClicked() }
    }

    companion object {
        private const val KEY_ACCOUNT = "KEY_ACCOUNT"

        /**
         * The Account travels as a Serializable extra under KEY_ACCOUNT, which is the only place
         * onCreate looks for it.
         */
        fun createIntent(context: Context, account: Account): Intent {
            val toReturn = Intent(context, SelectBirthCityActivity::class.java)
            toReturn.putExtra(KEY_ACCOUNT, account)
            return toReturn
        }
    }

    private val logTag = SelectBirthCityActivity::class.java.simpleName
}
