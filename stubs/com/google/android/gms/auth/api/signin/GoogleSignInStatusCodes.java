// Stand-in for Google sign-in (Google Play services is not on this machine): see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GoogleSignInStatusCodes extends CommonStatusCodes {
	public static final int SIGN_IN_CANCELLED = 12501;
}
