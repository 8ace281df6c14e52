// Stand-in for Play services' Google sign-in screen (neither Play services nor Google's servers are
// here): it lists the device's Google accounts, as the account chooser does, and answers the one
// tapped; no password is asked. Leaving it (back) answers RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Play services answers a cancelled sign-in with a result intent too
        setResult(RESULT_CANCELED, new Intent());
        LinearLayout accounts = new LinearLayout(this);
        accounts.setOrientation(LinearLayout.VERTICAL);
        // With no Google account on the device, the screen is empty and only back leaves it.
        for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
            Button button = new Button(this);
            button.setText(account.name);
            button.setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
                finish();
            });
            accounts.addView(button);
        }
        setContentView(accounts);
    }
}
