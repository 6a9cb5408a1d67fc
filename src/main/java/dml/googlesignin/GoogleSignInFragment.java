/*
 * Hosts Google Sign-In in a headless fragment added to the current activity, so that it can start
 * the sign-in activity and receive its result. getInstance finds or creates the one fragment.
 * onAttach builds the sign-in client that signIn and signOut use, so the fragment must be attached
 * before either is called. onActivityResult turns the returned account or error into one of three
 * static calls on GoogleSignInNative: completed, canceled or failed.
 */
package dml.googlesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.util.Log;

import com.debuz.dml.googlesignin.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignInFragment extends Fragment {
	public static final String FRAGMENT_TAG = "GoogleSignIn.Fragment";
	/**
	 * Request code passed to startActivityForResult in signIn and matched in onActivityResult to
	 * pick out the sign-in result; other request codes go to the superclass.
	 */
	public static final int RESULT_CODE = 9009;
	private GoogleSignInClient signInClient = null;
	/**
	 * Last instance returned by getInstance, kept so a later call still finds it while the add
	 * transaction has not yet run and the tag lookup returns null.
	 */
	private static GoogleSignInFragment fragment = null;
	
	public static GoogleSignInFragment getInstance(Activity activity) {
		GoogleSignInFragment fragment = (GoogleSignInFragment)activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = GoogleSignInFragment.fragment;
		}
		GoogleSignInFragment.fragment = fragment;
		// The tag lookup wins over the cached instance, and a new fragment is added only when both
		// are null. Because commit is asynchronous, the returned fragment may not be attached yet.
		if (fragment == null) {
			GoogleSignInFragment.fragment = new GoogleSignInFragment();
			FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
			transaction.add(GoogleSignInFragment.fragment, FRAGMENT_TAG);
			transaction.commit();
		}
		return GoogleSignInFragment.fragment;
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
		if (requestCode == RESULT_CODE) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			try {
				// getResult rethrows a failed sign-in as ApiException. Both the generic cancel
				// code and the sign-in cancel code are reported as a cancel, and any other code is
				// reported as a failure with its message.
				GoogleSignInAccount account = task.getResult(ApiException.class);
				GoogleSignInNative.OnSignInCompleted(account.getIdToken(), "");
				Log.d("GoogleSignIn", "onActivityResult: " + account.getDisplayName());
			} catch (ApiException apiException) {
				if (apiException.getStatusCode() == CommonStatusCodes.CANCELED ||
					apiException.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
					GoogleSignInNative.OnSignInCanceled();
				else
					GoogleSignInNative.OnSignInFailed(apiException.getLocalizedMessage());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The client is built here, so signIn and signOut need this to have run first; before it,
		// signInClient is null.
		super.onAttach(activity);
		// Configure sign-in to request the user's ID, ID token and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.			
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestId()
				.requestProfile()
				.requestIdToken(getActivity().getString(R.string.default_web_client_id))
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		signInClient = GoogleSignIn.getClient(getActivity(), gso);
	}
	
	public void signIn() {
		Intent signInIntent = signInClient.getSignInIntent();
		startActivityForResult(signInIntent, RESULT_CODE);
	}
	
	/**
	 * The Task returned by signOut is not observed, so no callback reports whether it succeeded.
	 */
	public void signOut() {
		// Google sign out
		signInClient.signOut();
	}
}
