/*
 * Shows the signed-in account's identity. Phone and email come from the Account passed in the
 * launching intent, and the other fields are fetched asynchronously from the account API and
 * written into the bound text views inside runOnUiThread. The progress view stays visible and the
 * data container invisible until that fetch succeeds with a non-null result. The options menu adds
 * a modify entry only for an expired account, and the delete entry opens a nested confirmation
 * dialog that calls the delete API and reports back through the DeleteAccountCallback methods this
 * activity implements. Both a successful and a failed delete end by restarting the app.
 */
package com.welnolin.mobidem.client.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.exception.TokenException;
import com.welnolin.mobidem.client.listener.DeleteAccountCallback;
import com.welnolin.mobidem.client.listener.ToolbarTitleAssignation;
import com.welnolin.mobidem.client.model.Country;
import com.welnolin.mobidem.client.preferences.SettingsHelper;
import com.welnolin.mobidem.client.utils.ApiUtils;
import com.welnolin.mobidem.client.utils.ConstUtils;
import com.welnolin.mobidem.client.utils.DateUtils;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiClient;
import io.swagger.client.ApiException;
import io.swagger.client.api.AccountApi;
import io.swagger.client.model.Account;
import io.swagger.client.model.AccountStatus;
import io.swagger.client.model.IdentityData;
import io.swagger.client.model.Task;

import java.util.List;
import java.util.Map;

public class MyIdentityActivity extends HistoryManagerActivity
    implements DeleteAccountCallback, ToolbarTitleAssignation {

  private static final String TAG = "HomeIdentityActivity";

  /**
   * Public so the binding class can assign these fields directly; they are null until
   * ButterKnife.bind runs in onCreate.
   */
  @BindView(R.id.fragment_home_identity_progress) public View progressView;
  @BindView(R.id.fragment_home_identity_data) public View dataContainerView;

  @BindView(R.id.toolbar) public Toolbar toolbar;

  @BindView(R.id.fragment_home_identity_last_name) public TextView lastNameTextView;
  @BindView(R.id.fragment_home_identity_first_name) public TextView firstNameTextView;
  @BindView(R.id.fragment_home_identity_birthday) public TextView birthdayTextView;
  @BindView(R.id.fragment_home_identity_city) public TextView cityTextView;
  @BindView(R.id.fragment_home_identity_country) public TextView countryTextView;
  @BindView(R.id.fragment_home_identity_phone_number) public TextView phoneNumberTextView;
  @BindView(R.id.fragment_home_identity_email) public TextView emailTextView;
  @BindView(R.id.activity_home_identity_coordinator_layout) public CoordinatorLayout coordinatorLayout;

  /**
   * Read from the intent extra in onCreate; stays null when the extra is absent, which also leaves
   * phone and email unfilled and hides the modify menu entry.
   */
  private Account account = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_home_identity_my_id);
    // Must follow setContentView, because the views are looked up in the layout it inflates.
    ButterKnife.bind(this);

    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    // The title is set through assignTitle, the same path onBackPressed uses to clear it.
    assignTitle(getString(R.string.fragment_home_identity_my_id_title));

    // Loading state: only the progress view shows until the identity fetch succeeds.
    progressView.setVisibility(View.VISIBLE);
    dataContainerView.setVisibility(View.INVISIBLE);

    Bundle bundle = getIntent().getExtras();
    // Without the account extra no fetch is started, so the screen stays in its loading state.
    if (bundle != null && bundle.containsKey(IntentUtils.ACCOUNT_INTENT_EXTRA)) {
      // Retrieve account
      account = (Account) bundle.getSerializable(IntentUtils.ACCOUNT_INTENT_EXTRA);

      if (account != null) {
        phoneNumberTextView.setText(account.getPhoneNumber());
        emailTextView.setText(account.getEmail());
      }

      // Retrieve identity data
      ApiUtils.getApiClient(
          this,
          new ApiUtils.ApiClientReadyCallback() {
            @Override
            public void onApiClientReady(final ApiClient apiClient) {

              // The API object uses the client handed over by the callback rather than building
              // its own.
              AccountApi accountApi = new AccountApi();
              accountApi.apiClient = apiClient;

              try {
                accountApi.accountIdentityDataGETAsync(
                    new ApiCallback<IdentityData>() {

                      @Override
                      public void onSuccess(
                          IdentityData result, int statusCode, Map<String, List<String>> responseHeaders) {

                        runOnUiThread(
                            new Runnable() {
                              @Override
                              public void run() {
                                // A null result changes nothing, so the progress view stays
                                // visible.
                                if (result != null) { // Fill info in text view
                                  // Gender
                                  if (result.getGender() != null) {
                                    // A gender equal to the female constant gives the female
                                    // denomination; any other non-null value gives the male one.
                                    // The trailing space lets the last name follow, e.g.
                                    // denomination, space, then last name in one view.
                                    if (result.getGender().equals(ConstUtils.GENDER_FEMALE_STRING))
                                      lastNameTextView.setText(
                                          R.string.fragment_home_identity_gender_denomination_female);
                                    else
                                      lastNameTextView.setText(
                                          R.string.fragment_home_identity_gender_denomination_male);
                                    lastNameTextView.append(" "); // Space separator
                                  }

                                  // When gender is null, setText is never called here, so the last
                                  // name is appended to whatever text the view already holds.
                                  if (result.getLastName() != null) {
                                    lastNameTextView.append(result.getLastName());
                                  }

                                  // First name
                                  if (result.getFirstName() != null) {
                                    firstNameTextView.setText(result.getFirstName());
                                  }

                                  // Birthday
                                  if (result.getBirthDate() != null) {
                                    // Male wording is the default; equals is called on the
                                    // constant, so a null gender picks the male wording without
                                    // throwing.
                                    String bornText =
                                        getString(R.string.fragment_home_identity_born_at_male);
                                    if (ConstUtils.GENDER_FEMALE_STRING.equals(result.getGender()))
                                      bornText = getString(R.string.fragment_home_identity_born_at_female);

                                    // The identity date string is converted for display and shown
                                    // after the born label and a space.
                                    String dateVisual =
                                        DateUtils.changeDateIdentityStringToVisualString(result.getBirthDate());

                                    birthdayTextView.setText(bornText);
                                    birthdayTextView.append(" ");
                                    birthdayTextView.append(dateVisual);
                                  }

                                  // If it's not from france → Country instead of city
                                  boolean showCity = true;
                                  if (result.getBirthCountry() != null) {
                                    if (result.getBirthCountry().equals(Country.getFrance().getNameISO3())) {
                                      countryTextView.setVisibility(View.GONE);
                                    } else {
                                      countryTextView.setText(result.getBirthCountry());
                                      countryTextView.setVisibility(View.VISIBLE);
                                      showCity = false;
                                    }
                                  }
                                  // Show city
                                  if (showCity) {
                                    // The city view is made visible even when the birth place is
                                    // null; it then keeps its previous text.
                                    cityTextView.setVisibility(View.VISIBLE);
                                    // birth place
                                    if (result.getBirthPlace() != null) {
                                      cityTextView.setText(R.string.fragment_home_identity_at_location);
                                      cityTextView.append(" ");
                                      cityTextView.append(result.getBirthPlace());
                                    }
                                  } else {
                                    cityTextView.setVisibility(View.GONE);
                                  }

                                  // Swapping visibility only here means a failed or null fetch
                                  // never reveals a half-filled container.
                                  progressView.setVisibility(View.INVISIBLE);
                                  dataContainerView.setVisibility(View.VISIBLE);
                                }
                              }
                            });
                      }

                      @Override
                      public void onFailure(
                          ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                        // Failure shows an error snackbar but leaves the progress view visible.
                        onErrorResponseTask();
                      }

                      @Override
                      public void onUploadProgress(
                          long bytesWritten, long contentLength, boolean done) {}

                      @Override
                      public void onDownloadProgress(
                          long bytesRead, long contentLength, boolean done) {}
                    });
              } catch (ApiException e) {
              }
            }

            @Override
            public void onFailApiClientRetrieve(TokenException e) {
              ApiUtils.onFailApiClientRetrieveDefault(MyIdentityActivity.this, e);
            }
          });
    }

    // Runs whether or not the identity fetch was started.
    showBackButton();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    // The default menu is always inflated; the modify menu is added on top only when the account
    // status is EXPIRED.
    inflater.inflate(R.menu.home_identity_my_id_default_menu, menu);

    if (account != null && account.getStatus().equals(AccountStatus.EXPIRED)) {
      inflater.inflate(R.menu.home_identity_my_id_modify_menu, menu);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The parent's handling runs for every item before the switch, and its return value is
    // ignored.
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case R.id.home_identity_my_id_modify_email:
        {
          IntentUtils.openAnotherEmailActivity(this);
          break;
        }
      case R.id.home_identity_my_id_modify:
        {
          IntentUtils.openResumeIdentityScanActivity(this);
          return true;
        }
      case R.id.home_identity_my_id_delete:
        {
          (new DeleteAccountDialogFragment())
              .show(getSupportFragmentManager(), "dialog_delete_account");
          return true;
        }
    }
    // Unmatched items, and the modify-email item after its break, return false.
    return false;
  }

  @Override
  public void assignTitle(String title) {
    toolbar.setTitle(title);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Clears the toolbar title after the parent's back handling.
    assignTitle("");
  }

  @Override
  public void errorOnDeleteAccount() {
    // Reached when the delete request cannot even be queued; the user stays on this screen.
    this.showErrorInSnackBar(R.string.fragment_home_identity_unable_delete_account);
  }

  /**
   * Public entry point for the fetch failure callback; posting through runOnUiThread keeps view
   * work on the UI thread.
   */
  public void onErrorResponseTask() {
    this.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            MyIdentityActivity.this.showErrorInSnackBar(R.string.error_identity);
          }
        });
  }

  @Override
  public void onErrorDeleteAccountResponseTask(ApiException e) {
    // Log user out
    IntentUtils.reInitApp(this);
  }

  @Override
  public void onValidDeleteAccountResponseTask(Task result) {
    result.toString();
    // Clean stored information if needed
    ConstUtils.deleteCurrentConnectedAccountEmail();
    SettingsHelper.storeConditionsValidated(this, false);
    SettingsHelper.storePhoneNumber(this, "");
    // Log user out
    IntentUtils.reInitApp(this);
  }

  /**
   * errorMessage is a string resource id; wrapping in runOnUiThread lets callers on any thread use
   * it, and the coordinator layout anchors the snackbar.
   */
  private void showErrorInSnackBar(final int errorMessage) {
    runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            ConstUtils.buildErrorSnackBarWithStyle(
                    MyIdentityActivity.this, coordinatorLayout, errorMessage)
                .show();
          }
        });
  }

  /**
   * Static, so it holds no reference to the enclosing activity; it reaches its host only through
   * the callback set in onAttach.
   */
  public static class DeleteAccountDialogFragment extends DialogFragment {

    private DeleteAccountCallback deleteAccountCallback;

    @Override
    public void onAttach(Context context){
      super.onAttach(context);
      try {
        // The host must implement DeleteAccountCallback; otherwise the cast failure is rethrown
        // with a message naming the context.
        deleteAccountCallback = (DeleteAccountCallback) context;
      } catch (ClassCastException e) {
        throw new ClassCastException(
            context.toString() + " must implement " + DeleteAccountCallback.class.getSimpleName());
      }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_WelnoLin_Mobidem_Dialog);

      builder.setMessage(R.string.fragment_home_identity_dialog_delete_description);
      // The positive button builds the result callback first, then fetches an API client and
      // starts the delete with it.
      builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {

          // Configure API callback
          final ApiCallback deleteAccountCallBackTask = new ApiCallback<Task>() {
            @Override
            public void onSuccess(Task result, int statusCode, Map<String, List<String>> responseHeaders) {
              // Success
              deleteAccountCallback.onValidDeleteAccountResponseTask(result);
            }

            @Override
            public void onFailure(ApiException e, int statusCode,
                                  Map<String, List<String>> responseHeaders) {
              // Error
              deleteAccountCallback.onErrorDeleteAccountResponseTask(e);
            }

            @Override
            public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
              // Do nothing
            }

            @Override
            public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
              // Do nothing
            }
          };

          ApiUtils.getApiClient(
              getActivity(),
              new ApiUtils.ApiClientReadyCallback() {
                @Override
                public void onApiClientReady(final ApiClient apiClient) {
                  AccountApi accountApi = new AccountApi();
                  accountApi.apiClient = apiClient;
                  try {
                    accountApi.accountDELETEAsync(deleteAccountCallBackTask);
                  } catch (ApiException e) {
                    // An exception while queuing the request goes to errorOnDeleteAccount, which
                    // shows a snackbar instead of restarting.
                    deleteAccountCallback.errorOnDeleteAccount();
                  }
                }

                @Override
                public void onFailApiClientRetrieve(TokenException e) {
                  ApiUtils.onFailApiClientRetrieveDefault(getContext(), e);
                }
              });
        }
      });
      // Cancel adds no action of its own; the button click dismisses the dialog.
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Do nothing
        }
      });

      return builder.create();
    }
  }


}
