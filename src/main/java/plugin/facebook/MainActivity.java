package plugin.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Started by LuaLoader.show: logs in with Facebook (email and public profile), reads the profile
 * and hands it to LuaLoader.getData, then finishes, so the game activity resumes and LuaLoader
 * sends the result to Lua.
 */
public class MainActivity extends Activity {

	private final CallbackManager callbackManager = CallbackManager.Factory.create();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				readProfile(loginResult.getAccessToken());
			}

			@Override
			public void onCancel() {
				finishWith(null, "cancelled");
			}

			@Override
			public void onError(FacebookException error) {
				finishWith(null, error.getMessage());
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
	}

	private void readProfile(final AccessToken accessToken) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				// The keys are the ones LuaLoader.getData reads, "facbookToken" spelled so.
				Bundle data = new Bundle();
				data.putString("email", object.optString("email", null));
				data.putString("facbookToken", accessToken.getToken());
				data.putString("idFacebook", object.optString("id", null));
				data.putString("first_name", object.optString("first_name", null));
				data.putString("last_name", object.optString("last_name", null));
				finishWith(data, null);
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/** A null bundle records a failed login, with the reason in message. */
	private void finishWith(Bundle data, String message) {
		Log.d("MainActivity", "login done" + (message == null ? "" : ": " + message));
		LuaLoader.getData(data, message);
		finish();
	}
}
