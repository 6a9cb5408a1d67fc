/*
 * Static bridge between Unity and GoogleSignInFragment. Setup finds or adds the fragment on
 * Unity's current activity and stores the callback. SignIn and SignOut run on the UI thread, and
 * the On methods relay the fragment's results to the callback. Setup must run before SignIn or
 * SignOut, because until then fragment is null.
 */
package dml.googlesignin;

import com.unity3d.player.UnityPlayer;

public class GoogleSignInNative {
	private static GoogleSignInFragment fragment = null;
	private static GoogleSignInNativeCallback callback = null;
	
	public static void Setup(GoogleSignInNativeCallback callback) {
		fragment = GoogleSignInFragment.getInstance(UnityPlayer.currentActivity);
		GoogleSignInNative.callback = callback;
	}
	
	/**
	 * Runs on the UI thread once the fragment that Setup committed is attached.
	 */
	public static void SignIn() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs the pending add from getInstance so that onAttach has built the sign-in
				// client before signIn uses it.
				UnityPlayer.currentActivity.getFragmentManager().executePendingTransactions();
				fragment.signIn();
			}
		});
	}
	
	public static void SignOut() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnityPlayer.currentActivity.getFragmentManager().executePendingTransactions();
				fragment.signOut();
			}
		});
	}
	
	/**
	 * Each relay drops the event when no callback has been stored through Setup.
	 */
	public static void OnSignInCanceled() {
		if (callback != null)
			callback.OnSignInCanceled();
	}
	
	public static void OnSignInFailed(String errorMsg) {
		if (callback != null)
			callback.OnSignInFailed(errorMsg);
	}
	
	public static void OnSignInCompleted(String idToken, String accessToken) {
		if (callback != null)
			callback.OnSignInCompleted(idToken, accessToken);
	}
}
