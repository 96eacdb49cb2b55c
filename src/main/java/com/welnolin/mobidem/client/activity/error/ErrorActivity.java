/*
 * Base for the error screens: each subclass supplies a default message resource and a back action,
 * and this class builds the shared error layout around them. onCreate inflates the layout, binds
 * the views, attaches the step indicator from retrieveStepManager, then shows the subclass
 * message. When the intent carries a TaskError under ERROR_BUNDLE_TAG, the message mapped to that
 * error replaces it. The try-again link calls onBackPressed, so each subclass's back target is
 * also its retry target.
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
import com.welnolin.mobidem.client.listener.StepListener;
import com.welnolin.mobidem.client.utils.StepNumericalViewManager;

import io.swagger.client.model.TaskError;

public abstract class ErrorActivity extends HistoryManagerActivity implements StepListener {

    /**
     * Intent extra key under which callers pass a serializable TaskError that selects the
     * explanation text.
     */
    public static final String ERROR_BUNDLE_TAG = "ERROR_BUNDLE_TAG";

    /**
     * These three fields are filled by ButterKnife.bind in onCreate and are null before it, so
     * subclasses may use them only after super.onCreate returns.
     */
    @BindView(R.id.fragment_error_explanations)
    public TextView errorExplanationsTextView;
    @BindView(R.id.fragment_error_try_again)
    public TextView tryAgainLinkTextView;
    @BindView(R.id.fragment_error_content_container)
    public View rootView;

    /**
     * String resource shown without a TaskError, or for one that the switch below does not map.
     */
    public abstract int getDefaultErrorMessage();

    /**
     * Default for screens without a step: a fresh manager with its view set to GONE, so no
     * indicator is visible; subclasses override this to show their step.
     */
    @Override
    public StepNumericalViewManager retrieveStepManager() {
        StepNumericalViewManager stepManager = new StepNumericalViewManager();
        stepManager.setVisibility(View.GONE);
        return stepManager;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before binding, since binding looks the views up in the
        // inflated layout.
        setContentView(R.layout.activity_error);
        ButterKnife.bind(this);
        // retrieveStepManager is a virtual call, so a subclass override runs here, before the rest
        // of the subclass's own onCreate.
        StepNumericalViewManager.assignStepManagerToView(retrieveStepManager(), rootView);

        // Without this extra the explanation is the subclass message.
        errorExplanationsTextView.setText(getDefaultErrorMessage());
        // Example: an extra holding EXPIRED_ID replaces the text with R.string.expired_id, while a
        // constant not listed below falls to default and keeps the subclass message.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ERROR_BUNDLE_TAG)) {
            // The stored value must be a non-null TaskError: any other type fails the cast, and a
            // null value makes the switch throw NullPointerException.
            TaskError error = (TaskError) getIntent().getExtras().getSerializable(ERROR_BUNDLE_TAG);
            switch (error) {
                case EXPIRED_IDENTITY:
                    errorExplanationsTextView.setText(R.string.expired_identity);
                    break;
                case EXPIRED_ID:
                    errorExplanationsTextView.setText(R.string.expired_id);
                    break;
                case FACE_NOT_FOUND:
                    errorExplanationsTextView.setText(R.string.face_not_found);
                    break;
                case UNSUPPORTED_PROOF_TYPE:
                    errorExplanationsTextView.setText(R.string.unsupported_proof_type);
                    break;
                case INVALID_SELFIE_ERROR:
                    errorExplanationsTextView.setText(R.string.invalid_selfie_error);
                    break;
                case INVALID_SELFIE_WARN:
                    errorExplanationsTextView.setText(R.string.invalid_selfie_warn);
                    break;
                case CONFIRMATION_TIMEOUT:
                    errorExplanationsTextView.setText(R.string.confirmation_timeout);
                    break;
                case INVALID_ID_ERROR:
                    errorExplanationsTextView.setText(R.string.invalid_id_error);
                    break;
                case INVALID_ID_WARN:
                    errorExplanationsTextView.setText(R.string.invalid_id_warn);
                    break;
                case INVALID_AGE:
                    errorExplanationsTextView.setText(R.string.invalid_age);
                    break;
                case INVALID_BIRTH_DATE:
                    errorExplanationsTextView.setText(R.string.invalid_birth_date);
                    break;
                case INVALID_BIRTH_PLACE:
                    errorExplanationsTextView.setText(R.string.invalid_birth_place);
                    break;
                case INVALID_GENDER:
                    errorExplanationsTextView.setText(R.string.invalid_gender);
                    break;
                case INVALID_FACE:
                    errorExplanationsTextView.setText(R.string.invalid_face);
                    break;
                case INVALID_FIRST_NAME:
                    errorExplanationsTextView.setText(R.string.invalid_first_name);
                    break;
                case INVALID_LAST_NAME:
                    errorExplanationsTextView.setText(R.string.invalid_last_name);
                    break;
                case UNKNOWN_ACCOUNT:
                    errorExplanationsTextView.setText(R.string.unknown_account);
                    break;
                case NOT_ANALYZED:
                    errorExplanationsTextView.setText(R.string.not_analyzed);
                    break;
                case DUPLICATE_CONFIRMATION:
                    errorExplanationsTextView.setText(R.string.duplicate_confirmation);
                    break;
                case EXPIRED_DOCUMENT:
                    errorExplanationsTextView.setText(R.string.expired_document);
                    break;
                case FILE_ERROR:
                    errorExplanationsTextView.setText(R.string.file_error);
                    break;
                case INVALID_IDENTITY_ERROR:
                    errorExplanationsTextView.setText(R.string.invalid_identity_error);
                    break;
                case INVALID_IDENTITY_WARN:
                    errorExplanationsTextView.setText(R.string.invalid_identity_warn);
                    break;
                case INVALID_ID_TYPE:
                    errorExplanationsTextView.setText(R.string.invalid_id_type);
                    break;
                case INTERNAL_ERROR:
                    errorExplanationsTextView.setText(R.string.internal_error);
                    break;
                // Sets the same default message that was already set above.
                default:
                    errorExplanationsTextView.setText(getDefaultErrorMessage());
                    break;
            }
        }
    }

    /**
     * Clicks arrive through the binding's debouncing listener.
     */
    @OnClick(R.id.fragment_error_try_again)
    public void onTryAgainClick() {
        onBackPressed();
    }

    /**
     * Relabels the try-again link; call it only after onCreate has bound the views, because
     * tryAgainLinkTextView is null until then.
     */
    public void defineLinkTryAgainString(int resource) {
        tryAgainLinkTextView.setText(resource);
    }
}
