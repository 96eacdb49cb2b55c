/*
 * Collects a phone number and acceptance of the conditions, and enables the Next button only when
 * both are valid. A text watcher checks each edit, stores the number in locale format and sets
 * phoneNumberValidated, while the check box listener sets conditionsAccepted; both then call
 * enableOrDisableNextButton. onStart reloads the stored number and locks the field when the
 * settings say the number and conditions were already validated, or when a saved lock state says
 * it was locked. Tapping the lock icon unlocks the field and clears the stored number, token and
 * related settings. onSaveInstanceState records the lock state and that the intent message was
 * already shown, which onCreate and onStart read after a recreation.
 */
package com.welnolin.mobidem.client.activity.createAccount;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.activity.HistoryManagerActivity;
import com.welnolin.mobidem.client.exception.PhoneNumberException;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;
import com.welnolin.mobidem.client.utils.PhoneNumberUtils;
import com.welnolin.mobidem.client.utils.SdkInitializer;
import com.welnolin.mobidem.client.utils.TokenUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class CreateAccountActivity extends HistoryManagerActivity {

	private static final String TAG = "CreateAccountActivity";

	// View
	@BindView(R.id.item_next_button)
	public TextView nextButton;
	@BindView(R.id.activity_create_account_coordinator_layout)
	public CoordinatorLayout coordinatorLayout;

	@BindView(R.id.fragment_create_account_phone_number_lock_remove)
	public ImageView phoneRemoveLockView;
	@BindView(R.id.fragment_create_account_phone_number)
	public EditText phoneNumberView;
	@BindView(R.id.fragment_create_account_phone_number_error)
	public TextView phoneNumberErrorView;
	@BindView(R.id.fragment_create_account_container_conditions)
	public View containerConditionsView;
	@BindView(R.id.fragment_create_account_conditions_check)
	public CheckBox conditionsCheck;
	@BindView(R.id.fragment_create_account_conditions)
	public HtmlTextView conditionsView;
	@BindView(R.id.fragment_create_account_conditions_error)
	public TextView conditionsErrorView;

	// Variables
	private Boolean phoneLockSave;
	/**
	 * Mirrors the conditions check box; together with phoneNumberValidated it is one of the two
	 * conditions for enabling Next.
	 */
	private boolean conditionsAccepted;
	private boolean phoneNumberValidated;

	/**
	 * Created with this activity, started in onCreate, and given permission results first in
	 * onRequestPermissionsResult.
	 */
	private final SdkInitializer sdkInitializer = new SdkInitializer(this);

	@Override
	public void onBackPressed() {
		// With no fragment on the back stack, back closes this activity instead of delegating.
		int backStackRecordListSize = getSupportFragmentManager().getBackStackEntryCount();
		if (backStackRecordListSize == 0) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Unchecking also writes conditions-not-validated to the settings, so the next onStart will
	 * not lock the field for the stored number; the error stays visible while unchecked.
	 */
	private void onConditionsChecked(@NonNull final CompoundButton buttonView, final boolean isChecked) {
		boolean conditionsAccepted;
		if (isChecked) {
			conditionsErrorView.setVisibility(View.INVISIBLE);
			conditionsAccepted = true;
		} else {
			conditionsAccepted = false;
			SettingsHelper.storeConditionsValidated(CreateAccountActivity.this, false);
			conditionsErrorView.setVisibility(View.VISIBLE);
		}

		this.conditionsAccepted = conditionsAccepted;
		enableOrDisableNextButton();
	}

	/**
	 * Checking the box here runs onConditionsChecked once the listener from onCreate is attached,
	 * which sets conditionsAccepted and re-evaluates Next; TYPE_NULL makes the locked field
	 * non-editable.
	 */
	private void addPhoneLock() {
		phoneRemoveLockView.setVisibility(View.VISIBLE);
		conditionsCheck.setChecked(true);
		containerConditionsView.setVisibility(View.INVISIBLE);
		phoneNumberView.setInputType(InputType.TYPE_NULL);
		conditionsErrorView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Both flags must hold: for example, a valid number with the box unchecked leaves Next
	 * disabled.
	 */
	private void enableOrDisableNextButton() {
		final boolean isEnabled;

		if (phoneNumberValidated && conditionsAccepted) {
			isEnabled = true;
		} else {
			isEnabled = false;
		}

		nextButton.setEnabled(isEnabled);
	}

	/**
	 * Reverse of addPhoneLock; unchecking the box through the listener also clears the stored
	 * conditions flag and disables Next.
	 */
	private void removePhoneLock() {
		phoneRemoveLockView.setVisibility(View.GONE);
		conditionsCheck.setChecked(false);
		containerConditionsView.setVisibility(View.VISIBLE);
		phoneNumberView.setInputType(InputType.TYPE_CLASS_PHONE);
		conditionsErrorView.setVisibility(View.INVISIBLE);
	}

	@OnClick(R.id.item_next_button)
	public void onButtonNextClicked() {
		// The token-sent flag is cleared before each pass through the explanation screen.
		SettingsHelper.setTokenSent(CreateAccountActivity.this, false);
		startActivity(new Intent(CreateAccountActivity.this, CreateAccountExplanationActivity.class));
	}

	@OnClick(R.id.fragment_create_account_phone_number_lock_remove)
	public void onClickPhoneLock() {
		removePhoneLock();
		// The lock state restored from a recreation no longer holds.
		phoneLockSave = null;

		// Clearing the text runs the text watcher, which re-checks the empty number and updates
		// Next.
		phoneNumberView.setText("");

		// User reset, reset datas
		SettingsHelper.resetPhoneNumber(CreateAccountActivity.this);
		SettingsHelper.setFirstLaunch(CreateAccountActivity.this, true);

		TokenUtils.resetToken();

		// User reset, reset datas
		SettingsHelper.setTokenSent(CreateAccountActivity.this, false);
		SettingsHelper.setHasShowedNotationPopup(CreateAccountActivity.this, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ButterKnife finds views in the layout, so binding must come after setContentView; the
		// bound fields are unset before it.
		setContentView(R.layout.activity_create_account);
		ButterKnife.bind(this);

		if (toolbar != null)
			toolbar.setTitle("");

		setSupportActionBar(toolbar);
		showAboutButton();

		/* Init SDK */
		sdkInitializer.initialize();

		/* Handling of restore state and no display error many time */
		final boolean isRestoreError = savedInstanceState != null && savedInstanceState.containsKey(IntentUtils.ERROR_MESSAGE_ALREADY_SHOWN_BUNDLE);
		// After a recreation the bundle holds the flag written in onSaveInstanceState, so the
		// intent message is shown only on the first creation.
		if (!isRestoreError) {
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(IntentUtils.MESSAGE_BUNDLE)) {
				final String message = getIntent().getStringExtra(IntentUtils.MESSAGE_BUNDLE);
				ConstUtils.buildErrorSnackBarWithStyle(CreateAccountActivity.this, coordinatorLayout, message).show();
			}
		}

		// enable hyperlinks
		final String formattedText = getString(R.string.account_create_general_conditions_html);
		conditionsView.setHtml(formattedText);

		/* Lock management */
		removePhoneLock();
		if (savedInstanceState != null) {
			// A saved value of true makes onStart lock the field without consulting the stored
			// settings.
			phoneLockSave = savedInstanceState.getBoolean(IntentUtils.PHONE_LOCK_BUNDLE);
		}

		/* Button state */
		conditionsAccepted = false;
		conditionsCheck.setOnCheckedChangeListener(this::onConditionsChecked);

		phoneNumberValidated = false;
		phoneNumberView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// A valid number is converted to locale format and stored on every valid edit; if
				// that conversion throws, the flag and error view keep their previous state.
				final String phoneNumber = s.toString();

				try {
					if (PhoneNumberUtils.isValidPhoneNumber(phoneNumber, ConstUtils.CURRENT_LOCALE)) {
						try {
							final String localePhoneNumber = PhoneNumberUtils.toLocalePhoneNumber(phoneNumber, ConstUtils.CURRENT_LOCALE);
							SettingsHelper.storePhoneNumber(CreateAccountActivity.this, localePhoneNumber);
							phoneNumberErrorView.setVisibility(View.INVISIBLE);
							phoneNumberValidated = true;
						} catch (final PhoneNumberException e) {
						}
					} else {
						phoneNumberErrorView.setVisibility(View.VISIBLE);
						phoneNumberValidated = false;
					}
				} catch (final PhoneNumberException e) {
					phoneNumberErrorView.setVisibility(View.VISIBLE);
					phoneNumberValidated = false;
				}

				enableOrDisableNextButton();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		// The initializer reports whether the request code was its own; otherwise the default
		// handling runs.
		if (!sdkInitializer.onPermissionRequestResult(requestCode, permissions, grantResults))
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// error management
		outState.putBoolean(IntentUtils.ERROR_MESSAGE_ALREADY_SHOWN_BUNDLE, true);

		/* Re do the layout under the lock */
		final boolean isShow = phoneRemoveLockView == null || phoneRemoveLockView.getVisibility() == View.VISIBLE;
		outState.putBoolean(IntentUtils.PHONE_LOCK_BUNDLE, isShow);
	}

	@Override
	public void onStart() {
		super.onStart();

		String phoneNumber;
		try {
			// An unreadable stored number is treated as empty, which leaves the field unlocked
			// below.
			phoneNumber = SettingsHelper.retrievePhoneNumber(CreateAccountActivity.this);
		} catch (final PhoneNumberException ignored) {
			phoneNumber = "";
		}

		final boolean arePhoneAndConditionsAreValidated = SettingsHelper.isPhoneNumberContainsConditionsValidated(CreateAccountActivity.this, phoneNumber, ConstUtils.CURRENT_LOCALE);
		// Without a saved lock, an empty number unlocks and stops; otherwise the number is shown
		// and the field locks only if the settings mark it and the conditions as validated. A
		// saved lock of true skips straight to addPhoneLock.
		if (phoneLockSave == null || !phoneLockSave) {
			if (phoneNumber == null || phoneNumber.isEmpty()) {
				removePhoneLock();
				return;
			}

			// Setting the text runs the watcher, which re-validates and re-stores the number
			// before the lock decision.
			phoneNumberView.setText(phoneNumber);

			if (!arePhoneAndConditionsAreValidated) {
				removePhoneLock();
				return;
			}
		}

		addPhoneLock();
	}

}
