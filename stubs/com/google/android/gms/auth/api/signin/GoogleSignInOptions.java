// Stand-in for Google sign-in (Google Play services is not on this machine): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

	/** The web client id that an ID token is asked for, or null when none is asked. */
	final String serverClientId;

	private GoogleSignInOptions(String serverClientId) {
		this.serverClientId = serverClientId;
	}

	public static class Builder {
		private String serverClientId;

		public Builder(GoogleSignInOptions options) {
			serverClientId = options.serverClientId;
		}

		/** The user's id and basic profile are part of DEFAULT_SIGN_IN already. */
		public Builder requestId() {
			return this;
		}

		public Builder requestProfile() {
			return this;
		}

		public Builder requestIdToken(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(serverClientId);
		}
	}
}
