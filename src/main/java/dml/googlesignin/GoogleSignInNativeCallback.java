package dml.googlesignin;

/**
 * Outcomes of a sign-in, handed back to the game. Unity hands in its implementation through
 * GoogleSignInNative.Setup.
 */
public interface GoogleSignInNativeCallback {
	void OnSignInCompleted(String idToken, String accessToken);

	void OnSignInCanceled();

	void OnSignInFailed(String errorMsg);
}
