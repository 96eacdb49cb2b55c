/*
 * Shows the manual validation error screen. Its contact text comes from a string resource holding
 * HTML, which the HtmlTextView renders with its markup.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ManualValidationErrorActivity extends HistoryManagerActivity {

    @BindView(R.id.fragment_manual_validation_contact)
    public HtmlTextView contactLinkView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_validation_error);
        // Binding must come after setContentView, because the lookup searches the layout just set.
        // Before this call contactLinkView is null and setHtml would fail.
        ButterKnife.bind(this);

        String htmlText = getString(R.string.fragment_manual_validation_contact);
        contactLinkView.setHtml(htmlText);
    }

}
