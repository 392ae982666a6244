/*
 * Plugs into UnipassActivity by naming SynchronizationActivity as the target activity class and
 * enabling Facebook single sign-on.
 */
package pl.velvilin.hellozdrowie;

import android.app.Activity;

import pl.velvilin.android.common.UnipassActivity;

public class LoginActivity extends UnipassActivity {

	@Override
	protected Class<? extends Activity> getTargetActivityClass() {
		return SynchronizationActivity.class;

	}

	@Override
	protected boolean isFacebookSingleSignOnEnabled() {
		return true;
	}

}
