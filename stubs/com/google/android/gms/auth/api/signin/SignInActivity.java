package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for Google's sign-in screen (see {@link GoogleSignIn}). It offers the account that the setting
 * google.account names (system property, default user@example.com) for the scopes asked; choosing it returns
 * RESULT_OK with the account, Cancel or Back returns RESULT_CANCELED with no account.
 */
public class SignInActivity extends Activity {
	static final String EXTRA_ACCOUNT = "account";
	static final String EXTRA_SCOPES = "scopes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = System.getProperty("google.account", "user@example.com");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("Choose an account\n" + TextUtils.join("\n", getIntent().getStringArrayListExtra(EXTRA_SCOPES)));
		layout.addView(title);
		Button choose = new Button(this);
		choose.setText(account);
		choose.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
			finish();
		});
		layout.addView(choose);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(v -> finish());
		layout.addView(cancel);
		setContentView(layout);
	}
}
