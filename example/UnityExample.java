import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.unity3d.player.UnityPlayer;

import dml.googlesignin.GoogleSignInNative;
import dml.googlesignin.GoogleSignInNativeCallback;
import dml.iap.IAP;
import dml.iap.SkuDetailsHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Unity's part, and no more: it makes the game's activity and calls the plug-ins as a game's
 * scripts would. Products come from -Dproducts=a,b; the sign-in is answered with the account of
 * -Dsignin.idToken and -Dsignin.name, or as a cancel without them. It shows the jobs and asserts
 * nothing: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/** The game's base64 public key from its Play Console; the store stand-in owns nothing to check. */
	static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	@Test
	public void play() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		String[] products = System.getProperty("products", "").split(",");
		for (String id : products) IAP.bindAdd(id);
		IAP.bind(PUBLIC_KEY, "Store");
		idle();
		for (String id : products) {
			System.out.println(id + ": isPurchased=" + IAP.isPurchased(id) + " hasProductDetails=" + IAP.hasProductDetails(id));
			SkuDetailsHolder details = IAP.getProductDetails(id);
			if (details != null) {
				System.out.println("  " + details.getSku() + " | " + details.getTitle() + " | " + details.getDescription() + " | "
						+ details.getPrice() + " | " + details.getCurrencyCode() + " | " + details.getPriceAmount());
			}
		}
		IAP.purchase(products[0], "player-1");
		IAP.consume(products[0]);
		IAP.acknowledge(products[0]);
		idle();
		IAP.unbind();

		GoogleSignInNative.Setup(new GoogleSignInNativeCallback() {
			public void OnSignInCompleted(String idToken, String accessToken) {
				System.out.println("OnSignInCompleted idToken=" + idToken + " accessToken=\"" + accessToken + "\"");
			}

			public void OnSignInCanceled() {
				System.out.println("OnSignInCanceled");
			}

			public void OnSignInFailed(String errorMsg) {
				System.out.println("OnSignInFailed " + errorMsg);
			}
		});
		idle();
		GoogleSignInNative.SignIn();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("Sign-in screen asked for web client id " + request.intent.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
		String idToken = System.getProperty("signin.idToken");
		if (idToken != null) {
			Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken)
					.putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, System.getProperty("signin.name"));
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, account);
		} else {
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		}
		GoogleSignInNative.SignOut();
		System.out.println("Signed out: " + (GoogleSignIn.getLastSignedInAccount(activity) == null));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
