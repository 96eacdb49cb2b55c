/*
 * Shows the personal data explanation, rendered from an HTML string resource into an HtmlTextView,
 * and leads to the email step on Next; the ButterKnife binding wires the next button's click to
 * onButtonNextClicked.
 */
package com.welnolin.mobidem.client.activity.createIdentity;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.utils.IntentUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * First screen of the identity creation: explains how the personal data is used (GDPR). Next
 * opens the email step.
 */
public class CreateIdentityExplanationActivity extends HistoryManagerActivity {

    @BindView(R.id.item_next_button)
    public TextView nextButton;

    @BindView(R.id.create_identity_rgpd_explanation)
    public HtmlTextView textView;

    @OnClick(R.id.item_next_button)
    public void onButtonNextClicked() {
        IntentUtils.openCreateIdentityEmailActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_identity_explanation);
        ButterKnife.bind(this);

        // The toolbar is optional in the parent binding, so it is checked before use;
        // setSupportActionBar accepts null.
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        showAboutButton();

        textView.setHtml(getString(R.string.create_identity_rgpd_explanation_html));
        // Enabled outright, since this screen has nothing to fill in.
        nextButton.setEnabled(true);
    }
}
