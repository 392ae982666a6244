/*
 * Stand-in for the Unipass sign-in screen, a sign-in service that cannot be had here: a user-name
 * field and a sign-in button. The name becomes the access token, then the target activity starts.
 */
package pl.velvilin.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public abstract class UnipassActivity extends Activity {

	private EditText mUserName;

	protected abstract Class<? extends Activity> getTargetActivityClass();

	protected boolean isFacebookSingleSignOnEnabled() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);

		mUserName = new EditText(this);
		mUserName.setHint("Nazwa użytkownika");
		mUserName.setSingleLine(true);
		layout.addView(mUserName);

		Button signIn = new Button(this);
		signIn.setText("Zaloguj się");
		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		layout.addView(signIn);
		setContentView(layout);
	}

	private void signIn() {
		String name = mUserName.getText().toString().trim();
		if (name.length() == 0) {
			Toast.makeText(this, "Podaj nazwę użytkownika", Toast.LENGTH_SHORT).show();
			return;
		}
		Unipass.getInstance(this).setAccessToken(name);
		startActivity(new Intent(this, getTargetActivityClass()));
		finish();
	}
}
