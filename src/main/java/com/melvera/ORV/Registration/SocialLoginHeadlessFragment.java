/*
 * Each start method runs its blocking network call on a new thread and hands the outcome to
 * onActivity. onActivity posts it to the main thread and runs it against whatever
 * SocialLoginActivity is attached at that moment. The two Twitter steps must run in order, because
 * the first stores the request token that the second exchanges together with the verifier. Because
 * the fragment is retained, the lazily built client, the token and the verifier outlive a
 * recreated activity.
 */
package com.melvera.ORV.Registration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import com.melvera.ORV.Activity.Addition.BaseUserInteractionManager;
import com.melvera.ORV.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Retained UI-less fragment that runs the network part of SocialLoginActivity's logins, so a
 * request survives a configuration change. Twitter uses OAuth 1 through twitter4j: a request
 * token, the login page, then the verifier is exchanged for the access token. Instagram's login
 * page answers with a code that is exchanged for the access token. The tokens are saved with
 * ORVSocialTokensManager and the activity ends with RESULT_OK; failures end it with
 * RESULT_CANCELED.
 */
public class SocialLoginHeadlessFragment extends Fragment implements BaseUserInteractionManager.ORVActivityOnClick {

	/**
	 * Passed to twitter4j with the request-token call as the address the login page returns to.
	 */
	public static final String TWITTER_CALLBACK = "orv://twitter_callback";
	/**
	 * The same value goes into INSTGRAM_AUTH_URL and into the token request body, so both must
	 * match.
	 */
	public static final String INSTGRAM_CALLBACK = "orv://instagram_callback";
	/**
	 * response_type=code makes the login page answer with a code, which requestInstagramToken then
	 * exchanges; the callback is inserted unencoded.
	 */
	public static final String INSTGRAM_AUTH_URL = "https://api.instagram.com/oauth/authorize/?client_id="
			+ ORVSocialTokensManager.CLIENT_INSTAGRAM_KEY + "&redirect_uri=" + INSTGRAM_CALLBACK + "&response_type=code";
	private static final String INSTGRAM_TOKEN_URL = "https://api.instagram.com/oauth/access_token";

	/**
	 * Bound to the main looper, so actions posted from the worker threads run on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Built on first use by getTwitter; both token exchanges go through this one client.
	 */
	private Twitter mTwitter;
	/**
	 * Written by the request-token thread and read by the access-token thread; null until the
	 * first step succeeds.
	 */
	private RequestToken mRequestToken = null;
	/**
	 * Holds the last Twitter verifier or Instagram code passed in.
	 */
	private String mVerifier = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its fields across activity recreation, so getActivity later
		// returns the new activity.
		setRetainInstance(true);
	}

	public RequestToken getRequestToken() {
		return mRequestToken;
	}

	public String getVerifier() {
		return mVerifier;
	}

	/**
	 * Synchronized so that two worker threads reaching it first at the same time cannot each build
	 * a client.
	 */
	private synchronized Twitter getTwitter() {
		if (mTwitter == null) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(ORVSocialTokensManager.CLIENT_TWITTER_KEY);
			builder.setOAuthConsumerSecret(ORVSocialTokensManager.CLIENT_TWITTER_SECRET);
			mTwitter = new TwitterFactory(builder.build()).getInstance();
		}
		return mTwitter;
	}

	/**
	 * Runs on the main thread once the activity is there; dropped while it is not.
	 */
	private void onActivity(final ActivityAction action) {
		// getActivity is read when the posted action runs, not when the network call finished.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				// The instanceof test also rejects null, so a result that arrives while no
				// activity is attached is discarded.
				if (activity instanceof SocialLoginActivity) {
					action.run((SocialLoginActivity) activity);
				}
			}
		});
	}

	private interface ActivityAction {
		void run(SocialLoginActivity activity);
	}

	/**
	 * Holds no state, so every failure path shares this one instance.
	 */
	private static final ActivityAction EXIT_WITH_ERROR = new ActivityAction() {
		@Override
		public void run(SocialLoginActivity activity) {
			activity.exitWithError();
		}
	};

	public void startGetingTwitterOAuthRequestToken() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final RequestToken token = getTwitter().getOAuthRequestToken(TWITTER_CALLBACK);
					// Stored before the activity is told to load the page, so the access-token
					// step can find it.
					mRequestToken = token;
					onActivity(new ActivityAction() {
						@Override
						public void run(SocialLoginActivity activity) {
							activity.loadURL(token.getAuthenticationURL());
						}
					});
				} catch (TwitterException e) {
					Log.e(getClass().getName(), "Twitter request token: " + e.getMessage());
					onActivity(EXIT_WITH_ERROR);
				}
			}
		}).start();
	}

	public void startGetingTwitterOAuthAccessToken(final String verifier) {
		// Saved on the calling thread before the worker starts.
		mVerifier = verifier;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exchanges the stored request token plus the verifier for the user's token
					// and secret.
					final AccessToken accessToken = getTwitter().getOAuthAccessToken(mRequestToken, verifier);
					onActivity(new ActivityAction() {
						@Override
						public void run(SocialLoginActivity activity) {
							// Saving runs on the main thread with the activity as context, and the
							// activity is closed only afterwards.
							ORVSocialTokensManager.saveTwitterSocialTokensToSettings(activity,
									accessToken.getToken(), accessToken.getTokenSecret());
							activity.exitWithSuccess();
						}
					});
				} catch (TwitterException e) {
					Log.e(getClass().getName(), "Twitter access token: " + e.getMessage());
					onActivity(EXIT_WITH_ERROR);
				}
			}
		}).start();
	}

	public void startGetingInstagramAccess(final String code) {
		mVerifier = code;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Returns null for a transport failure and for a reply that cannot be parsed
				// alike.
				final String[] tokenAndUser = requestInstagramToken(code);
				if (tokenAndUser == null) {
					onActivity(new ActivityAction() {
						@Override
						public void run(SocialLoginActivity activity) {
							// Unlike the Twitter path, a failure here shows an error dialog and
							// leaves the activity open.
							activity.getBarManager().showOkDialog(R.string.ID_SOCIAL_LOGIN_ERR, 0);
						}
					});
				} else {
					onActivity(new ActivityAction() {
						@Override
						public void run(SocialLoginActivity activity) {
							// Index 0 holds the access token and index 1 the user id, as
							// requestInstagramToken builds them.
							ORVSocialTokensManager.saveInstagramSocialTokensToSettings(activity, tokenAndUser[0], tokenAndUser[1]);
							activity.exitWithSuccess();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Exchanges the login page's code for the access token.
	 *
	 * @return the access token and the user id, or null on any failure
	 */
	private static String[] requestInstagramToken(String code) {
		HttpURLConnection connection = null;
		JsonReader reader = null;
		try {
			connection = (HttpURLConnection) new URL(INSTGRAM_TOKEN_URL).openConnection();
			connection.setRequestMethod("POST");
			// Enables the request body; each form value is URL-encoded in UTF-8.
			connection.setDoOutput(true);
			final String body = "client_id=" + URLEncoder.encode(ORVSocialTokensManager.CLIENT_INSTAGRAM_KEY, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(ORVSocialTokensManager.CLIENT_INSTAGRAM_SECRET, "UTF-8")
					+ "&grant_type=authorization_code"
					+ "&redirect_uri=" + URLEncoder.encode(INSTGRAM_CALLBACK, "UTF-8")
					+ "&code=" + URLEncoder.encode(code, "UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			// The body stream is closed before getResponseCode, which sends the request and reads
			// the status.
			out.close();
			// Any status other than 200 returns null without reading a body; the finally block
			// still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			reader = new JsonReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String token = null;
			String userId = null;
			reader.beginObject();
			// Walks the top-level object and skips unknown fields, so extra fields in the reply do
			// not break parsing.
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("access_token")) {
					token = reader.nextString();
				} else if (name.equals("user")) {
					// Descends into the user object and keeps only its id; the endObject below
					// returns to the outer level.
					reader.beginObject();
					while (reader.hasNext()) {
						// nextString also accepts a numeric id and returns its text form.
						if (reader.nextName().equals("id"))
							userId = reader.nextString();
						else
							reader.skipValue();
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			// Both values are required, so a reply such as {"access_token":"x"} with no user gives
			// null.
			return (token == null || userId == null) ? null : new String[] { token, userId };
		} catch (IOException e) {
			Log.e(SocialLoginHeadlessFragment.class.getName(), "Instagram access token: " + e.getMessage());
			return null;
		} catch (IllegalStateException e) {
			Log.e(SocialLoginHeadlessFragment.class.getName(), "Instagram access token: " + e.getMessage());
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
			// Runs on every path, including the early return for a bad status.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * The activity's dialog buttons (the Instagram failure dialog) end the login with an error.
	 */
	@Override
	public void onClick(int idButton, int idDialogBar) {
		// idButton and idDialogBar are not checked, so every button is handled the same way.
		Activity activity = getActivity();
		if (activity instanceof SocialLoginActivity) {
			((SocialLoginActivity) activity).exitWithError();
		}
	}
}
