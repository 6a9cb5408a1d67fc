// Stand-in for Google sign-in (Google Play services is not on this machine): see GoogleSignIn.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int CANCELED = 16;
}
