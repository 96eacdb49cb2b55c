/*
 * Information screen about the account's state: onCreate reads an Account and a Workflow from the
 * intent extras and sets the title and explanation from the account status. The next button then
 * routes, by the workflow's per-step statuses, to the first step that is still to do. The Account
 * changes only the text, apart from its e-mail, which is passed to the check-mail screen; the
 * Workflow drives navigation. For a PIN-locked account or an unmapped status the button is hidden,
 * so the routing is not reachable there.
 */
package com.welnolin.mobidem.client.activity.error;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.enums.Step;
import com.welnolin.mobidem.client.enums.StepStatus;
import com.welnolin.mobidem.client.model.Workflow;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.Account;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class InfoActivity extends HistoryManagerActivity {
    @BindView(R.id.fragment_info_title)
    public TextView titleTextView;
    @BindView(R.id.fragment_info_explanations)
    public TextView explanationsTextView;
    @BindView(R.id.item_next_button)
    public TextView nextButton;
    @BindView(R.id.fragment_link)
    public HtmlTextView linkText;
    @BindView(R.id.fragment_info_content_container)
    public View rootView;

    /**
     * Set only when the intent carries ACCOUNT_INTENT_EXTRA; its e-mail is read again when the
     * check-mail screen opens.
     */
    private Account account;
    /**
     * Set only from WORKFLOW_INTENT_EXTRA, and onButtonNextClicked dereferences it, so a visible
     * button needs this extra.
     */
    private Workflow workflow;

    @OnClick(R.id.item_next_button)
    public void onButtonNextClicked() {
        // Routing order: if MAIL is not OK, open the identity-creation explanation; if ID is OK or
        // WILL_EXPIRE and SELFIE is OK, go to check-mail or restart; if ID is neither OK nor
        // WILL_EXPIRE (PENDING included), open the ID scan; otherwise the ID is accepted but the
        // selfie is not, so open the selfie screen.
        if (workflow.getStepStatus().get(Step.MAIL) != StepStatus.OK) {
            IntentUtils.openCreateIdentityExplanationActivity(this);
        } else if ((workflow.getStepStatus().get(Step.ID) == StepStatus.OK || workflow.getStepStatus().get(Step.ID) == StepStatus.WILL_EXPIRE || workflow.getStepStatus().get(Step.ID) == StepStatus.PENDING)
                && workflow.getStepStatus().get(Step.ID) != StepStatus.PENDING
                && workflow.getStepStatus().get(Step.SELFIE) == StepStatus.OK) {
            // Example: MAIL OK, ID WILL_EXPIRE, SELFIE OK and CHECK_MAIL not OK opens the
            // check-mail screen with the account's e-mail; with CHECK_MAIL OK, the app restarts
            // instead.
            if (workflow.getStepStatus().get(Step.CHECK_MAIL) != StepStatus.OK) {
                IntentUtils.openCheckMailActivity(this, account.getEmail());
            } else {
                IntentUtils.reInitApp(this);
            }
        } else if (workflow.getStepStatus().get(Step.ID) != StepStatus.OK && workflow.getStepStatus().get(Step.ID) != StepStatus.WILL_EXPIRE) {
            IntentUtils.openCreateIdentityScanIdActivity(this);
        } else {
            IntentUtils.openSelfieActivity(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        ButterKnife.bind(this);
        // Enabled here, though the status switch below may still hide it.
        nextButton.setEnabled(true);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(IntentUtils.ACCOUNT_INTENT_EXTRA)) {
                account = (Account) getIntent().getExtras().getSerializable(IntentUtils.ACCOUNT_INTENT_EXTRA);
                // Any status not listed falls to default, which shows the account-creation error
                // with no title and no button.
                switch (account.getStatus()) {
                    case MSISDN_CHANGE:
                        titleTextView.setText(R.string.title_msisdn_changed);
                        explanationsTextView.setText(R.string.explanation_msisdn_changed);
                        break;
                    case SIM_SWAP:
                        titleTextView.setText(R.string.title_sim_swap);
                        explanationsTextView.setText(R.string.explanation_sim_swap);
                        break;
                    case PIN_LOCKED:
                        titleTextView.setText(R.string.title_pin_locked);
                        explanationsTextView.setText(R.string.explanation_pin_locked);
                        // A locked PIN offers no next step: the button is replaced by an HTML link
                        // rendered from the selfcare string.
                        nextButton.setVisibility(View.GONE);
                        linkText.setVisibility(View.VISIBLE);
                        linkText.setHtml(getString(R.string.selfcare));
                        break;
                    // PIN_RESET and PIN_UNLOCKED share the same title and explanation, and the
                    // button stays visible.
                    case PIN_RESET:
                    case PIN_UNLOCKED:
                        titleTextView.setText(R.string.title_pin_reset);
                        explanationsTextView.setText(R.string.explanation_pin_reset);
                        break;
                    default:
                        titleTextView.setVisibility(View.GONE);
                        explanationsTextView.setText(R.string.account_create_error);
                        nextButton.setVisibility(View.GONE);
                        break;
                }
            }
            // Read separately from the account extra, so either extra may be present without the
            // other.
            if (getIntent().getExtras().containsKey(IntentUtils.WORKFLOW_INTENT_EXTRA)) {
                workflow = (Workflow) getIntent().getExtras().getSerializable(IntentUtils.WORKFLOW_INTENT_EXTRA);
            }
        }
    }
}
