// Stand-in for Google sign-in (Google Play services is not on this machine): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final GoogleSignInOptions options;

	GoogleSignInClient(GoogleSignInOptions options) {
		this.options = options;
	}

	/** The request for the sign-in screen, carrying the web client id that was asked for. */
	public Intent getSignInIntent() {
		return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
	}

	public Task<Void> signOut() {
		GoogleSignIn.lastSignedInAccount = null;
		return new Task<>(null, null);
	}
}
