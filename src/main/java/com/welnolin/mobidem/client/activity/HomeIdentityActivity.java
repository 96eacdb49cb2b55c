/*
 * Builds the home screen from the account passed in ACCOUNT_INTENT_EXTRA and turns a tap on one of
 * three menu rows into opening the matching screen. onCreate fills the detail views and the menu
 * list; openMenu maps the tapped row's menu id to an activity class and forwards the same account,
 * so each child screen gets exactly the account this screen received.
 */
package com.welnolin.mobidem.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnolin.mobidem.client.R;
import com.welnolin.mobidem.client.adapter.ButtonMenuAdapter;
import com.welnolin.mobidem.client.model.ButtonMenu;
import com.welnolin.mobidem.client.utils.IntentUtils;

import io.swagger.client.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Home of a signed-in account with a validated identity: its phone number and email, and a menu
 * to my identity, my services and my login history. Each is opened with the account.
 */
public class HomeIdentityActivity extends HistoryManagerActivity {

    /**
     * Kept from onCreate so that openMenu can pass it on; when the intent had no account it stays
     * null and the child screen's extra is set to null as well.
     */
    private Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_identity);
        // Binds the toolbar (HistoryManagerActivity's binding).
        ButterKnife.bind(this);

        toolbar.setTitle(getString(R.string.home_identity_title));
        setSupportActionBar(toolbar);
        showAboutButton();

        account = (Account) getIntent().getSerializableExtra(IntentUtils.ACCOUNT_INTENT_EXTRA);
        // Without an account the phone and email views keep whatever text the layout gives them.
        if (account != null) {
            ((TextView) findViewById(R.id.home_identity_phone_number)).setText(account.getPhoneNumber());
            ((TextView) findViewById(R.id.home_identity_email)).setText(account.getEmail());
        }

        final List<ButtonMenu> buttonMenus = new ArrayList<>();
        buttonMenus.add(new ButtonMenu(0, R.string.home_identity_menu_my_id, R.id.home_identity_menu_my_id));
        buttonMenus.add(new ButtonMenu(0, R.string.home_identity_menu_services, R.id.home_identity_menu_services));
        buttonMenus.add(new ButtonMenu(0, R.string.home_identity_menu_history, R.id.home_identity_menu_history));
        final ButtonMenuAdapter buttonMenuAdapter = new ButtonMenuAdapter(this, buttonMenus);

        final ListView menuView = findViewById(R.id.home_identity_menu);
        menuView.setAdapter(buttonMenuAdapter);
        // The adapter's item at the tapped position decides which screen opens, so the order of
        // buttonMenus above is the order shown.
        menuView.setOnItemClickListener((parent, view, position, id) -> openMenu(buttonMenuAdapter.getItem(position)));
    }

    private void openMenu(ButtonMenu buttonMenu) {
        final Class<?> screen;
        if (buttonMenu.getMenuId() == R.id.home_identity_menu_my_id) {
            screen = MyIdentityActivity.class;
        } else if (buttonMenu.getMenuId() == R.id.home_identity_menu_services) {
            screen = MyServicesActivity.class;
        } else {
            screen = MyHistoryActivity.class;
        }
        final Intent intent = new Intent(this, screen);
        intent.putExtra(IntentUtils.ACCOUNT_INTENT_EXTRA, account);
        startActivity(intent);
    }
}
