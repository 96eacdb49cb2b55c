package com.welnolin.mobidem.client.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;

/**
 * Base of the app's screens: screenshots blocked (SecureActivity), the layout's toolbar bound when
 * there is one, and the toolbar's back (up) and about buttons.
 */
public class HistoryManagerActivity extends SecureActivity {

    /**
     * Null when the layout has no view with id toolbar.
     */
    @Nullable
    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    private boolean aboutButtonShown = false;

    /**
     * Shows the up arrow in the action bar; it acts as the back key. Call after
     * setSupportActionBar.
     */
    public void showBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Adds the about item to the options menu.
     */
    public void showAboutButton() {
        aboutButtonShown = true;
        invalidateOptionsMenu();
    }

    /**
     * Shows the account status layout (toolbar bound, no title) with its title, explanation and a
     * Next button labelled next that runs onNext.
     */
    protected void showAccountStatus(@StringRes int title, CharSequence explanation, @StringRes int next, View.OnClickListener onNext) {
        setContentView(R.layout.activity_account_status);
        ButterKnife.bind(this);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.fragment_account_status_title)).setText(title);
        ((TextView) findViewById(R.id.fragment_account_status_explanations)).setText(explanation);
        final TextView nextButton = findViewById(R.id.item_next_button);
        nextButton.setText(next);
        nextButton.setOnClickListener(onNext);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (aboutButtonShown) {
            getMenuInflater().inflate(R.menu.history_manager_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.history_manager_about) {
            new AlertDialog.Builder(this, R.style.Theme_WelnoLin_Mobidem_Dialog)
                    .setTitle(R.string.about)
                    .setMessage(R.string.about_message)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
