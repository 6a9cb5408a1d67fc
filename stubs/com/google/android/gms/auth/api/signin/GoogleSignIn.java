// Stand-in for Google sign-in, which talks to Google Play services, and no machine here has it.
// The sign-in screen is not here either: whoever plays the user (the example, a test) answers the
// sign-in Intent with a result Intent that holds either the chosen account (EXTRA_ID_TOKEN,
// EXTRA_DISPLAY_NAME) or a status (EXTRA_STATUS_CODE, EXTRA_STATUS_MESSAGE). No data is a cancel.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
	public static final String EXTRA_ID_TOKEN = "idToken";
	public static final String EXTRA_DISPLAY_NAME = "displayName";
	public static final String EXTRA_STATUS_CODE = "statusCode";
	public static final String EXTRA_STATUS_MESSAGE = "statusMessage";

	static GoogleSignInAccount lastSignedInAccount = null;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastSignedInAccount;
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data != null && data.hasExtra(EXTRA_ID_TOKEN)) {
			lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_DISPLAY_NAME));
			return new Task<>(lastSignedInAccount, null);
		}
		if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
			return new Task<>(null, new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "Sign-in canceled"));
		}
		return new Task<>(null, new ApiException(data.getIntExtra(EXTRA_STATUS_CODE, 0), data.getStringExtra(EXTRA_STATUS_MESSAGE)));
	}
}
