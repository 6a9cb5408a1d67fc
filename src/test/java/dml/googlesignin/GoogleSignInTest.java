/*
 * Drives GoogleSignInNative the way a game does, under Robolectric with a real Activity set as
 * UnityPlayer.currentActivity, and records every callback as a string. A test calls Setup and then
 * SignIn, takes the intent the activity was asked to start for a result, and answers it through
 * the activity's shadow as the sign-in screen would, with an account's extras or as a cancel. The
 * outcomes list then shows which callbacks ran, in order and with their values.
 */
package dml.googlesignin;

import static com.google.android.gms.auth.api.signin.GoogleSignIn.EXTRA_DISPLAY_NAME;
import static com.google.android.gms.auth.api.signin.GoogleSignIn.EXTRA_ID_TOKEN;
import static com.google.android.gms.auth.api.signin.GoogleSignIn.EXTRA_SERVER_CLIENT_ID;
import static com.google.android.gms.auth.api.signin.GoogleSignIn.EXTRA_STATUS_CODE;
import static com.google.android.gms.auth.api.signin.GoogleSignIn.EXTRA_STATUS_MESSAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.debuz.dml.googlesignin.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
	/**
	 * Each callback appends one string, so one assertion checks order and content together; a
	 * completion with id token token-1 and an empty access token reads "completed token-1 []".
	 */
	final List<String> outcomes = new ArrayList<>();
	final GoogleSignInNativeCallback recorder = new GoogleSignInNativeCallback() {
		public void OnSignInCompleted(String idToken, String accessToken) {
			outcomes.add("completed " + idToken + " [" + accessToken + "]");
		}

		public void OnSignInCanceled() {
			outcomes.add("canceled");
		}

		public void OnSignInFailed(String errorMsg) {
			outcomes.add("failed " + errorMsg);
		}
	};
	Activity activity;

	@Before
	public void cleanStart() {
		// Clears GoogleSignInFragment's static fragment field by reflection, so no test starts
		// with a value another test left behind.
		ReflectionHelpers.setStaticField(GoogleSignInFragment.class, "fragment", null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void setupAddsOneFragmentWhoseClientAsksForTheWebClientId() {
		GoogleSignInNative.Setup(recorder);
		setup(recorder);
		// Two Setup calls, the second one idled, still leave exactly one fragment on the activity.
		assertEquals(1, activity.getFragmentManager().getFragments().size());
		Intent request = signIn(null);
		// The sign-in request carries the app's default_web_client_id string resource as its
		// server client id.
		assertEquals(activity.getString(R.string.default_web_client_id), request.getStringExtra(EXTRA_SERVER_CLIENT_ID));
	}

	@Test
	public void signInCompletesWithTheIdTokenAndNoAccessToken() {
		GoogleSignInNative.Setup(recorder); // SignIn follows before the fragment's commit has run
		signIn(account());
		assertEquals(asList("completed token-1 []"), outcomes);
	}

	@Test
	public void signOutSignsTheClientOut() {
		GoogleSignInNative.Setup(recorder);
		// SignOut before any sign-in must return normally; the sign-in that follows still leaves
		// an account.
		GoogleSignInNative.SignOut();
		signIn(account());
		assertNotNull(GoogleSignIn.getLastSignedInAccount(activity));
		GoogleSignInNative.SignOut();
		assertNull(GoogleSignIn.getLastSignedInAccount(activity));
	}

	@Test
	public void bothCancelCodesCancelAndOtherStatusesFailWithTheirMessage() {
		setup(recorder);
		signIn(null);
		// A cancel with no data and an OK result with status code 16 both end as canceled, while
		// status 12500 ends as failed, written as code, colon and message.
		signIn(new Intent().putExtra(EXTRA_STATUS_CODE, 16));
		signIn(new Intent().putExtra(EXTRA_STATUS_CODE, 12500).putExtra(EXTRA_STATUS_MESSAGE, "Internal"));
		assertEquals(asList("canceled", "canceled", "failed 12500: Internal"), outcomes);
	}

	@Test
	public void withNoCallbackResultsAreDropped() {
		setup(recorder);
		// Setup with null replaces the recorder, so the completion and the cancel that follow
		// reach no callback.
		setup(null);
		signIn(account());
		signIn(null);
		assertTrue(outcomes.isEmpty());
	}

	void setup(GoogleSignInNativeCallback callback) {
		GoogleSignInNative.Setup(callback);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the user on the sign-in screen: answers the request with the given result, a cancel for null. */
	Intent signIn(Intent answer) {
		GoogleSignInNative.SignIn();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// A non-null answer goes back as RESULT_OK and null as RESULT_CANCELED; the request is
		// returned so a test can read its extras.
		shadowOf(activity).receiveResult(request.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
		return request.intent;
	}

	static Intent account() {
		return new Intent().putExtra(EXTRA_ID_TOKEN, "token-1").putExtra(EXTRA_DISPLAY_NAME, "Ada");
	}
}
