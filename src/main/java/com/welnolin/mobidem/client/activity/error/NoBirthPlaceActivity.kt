/*
 * Shows an error screen where tapping the text opens a help contact page in the in-app web view
 * and a single button, relabelled as exit, closes the screen.
 */
package com.welnolin.mobidem.client.activity.error

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.welnolin.mobidem.client.R
import com.welnolin.mobidem.client.activity.HistoryManagerActivity
import com.welnolin.mobidem.client.activity.WebviewActivity

class NoBirthPlaceActivity : HistoryManagerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_birth_city_error)

        findViewById<AppCompatTextView>(R.id.text).setOnClickListener {
            val intent = WebviewActivity.createIntent(this, "https://www.contact-help.example/contact/")
            startActivity(intent)
        }

        // The layout's next button is reused here: it is relabelled, wired to finish() and enabled
        // below, so the screen always offers a way out.
        findViewById<AppCompatButton>(R.id.item_next_button).setText(R.string.exit)
        findViewById<AppCompatButton>(R.id.item_next_button).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.item_next_button).isEnabled = true
    }

}
