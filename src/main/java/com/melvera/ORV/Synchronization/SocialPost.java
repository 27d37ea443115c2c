package com.melvera.ORV.Synchronization;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.melvera.ORV.R;
import com.melvera.ORV.Registration.ORVSocialTokensManager;
import com.melvera.ORV.Trip.ORVTrackMeActivity;
import com.melvera.ORV.Util.UIUtils;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * A jeepwave: a post to Twitter from a place on the active track, "distance" along it. Posted
 * at once from Track Me (startSocialPostingProcess), where it also becomes a social waypoint, or
 * later by the sync service for waypoints that could not be posted then (postTwitt).
 */
public class SocialPost {

	private static final String TAG = "SocialPost";
	/**
	 * postTwitt's answer for a post that went out; any other answer is the error text.
	 */
	private static final String OK_TWITTER = "OK_TWITTER";

	private final double mLatitude;
	private final double mLongitude;
	private final float mElevation;
	private final long mDistance;
	private final String mDestName;
	private final Activity mActivity;
	private Thread mThread = null;

	public SocialPost(double latitude, double longitude, float elevation, long distance, String destName) {
		this(latitude, longitude, elevation, distance, destName, null);
	}

	public SocialPost(double latitude, double longitude, float elevation, long distance, String destName, Activity activity) {
		mLatitude = latitude;
		mLongitude = longitude;
		mElevation = elevation;
		mDistance = distance;
		mDestName = destName;
		mActivity = activity;
	}

	/**
	 * The post's text: the distance along the track and, when there is one, the destination.
	 */
	public static String getTwittText(Context context, long distance, String destName) {
		final String distanceText = UIUtils.getDistanceAndUnits(distance);
		if (destName == null || destName.isEmpty())
			return context.getString(R.string.ID_SOCIAL_POST_TEXT, distanceText);
		return context.getString(R.string.ID_SOCIAL_POST_TEXT_TO_DESTINATION, distanceText, destName);
	}

	/**
	 * Posts the text with this post's place, with the user's Twitter tokens.
	 *
	 * @return "OK_TWITTER" when posted, else the reason it was not
	 */
	public String postTwitt(String text, ORVSocialTokensManager.SocialProvider twitterProvider) {
		if (twitterProvider == null)
			return "No Twitter account";
		try {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(twitterProvider.mClientID);
			builder.setOAuthConsumerSecret(twitterProvider.mClientSecret);
			builder.setOAuthAccessToken(twitterProvider.mToken);
			builder.setOAuthAccessTokenSecret(twitterProvider.mTokenSercret);
			Twitter twitter = new TwitterFactory(builder.build()).getInstance();
			StatusUpdate status = new StatusUpdate(text);
			status.setLocation(new GeoLocation(mLatitude, mLongitude));
			status.setDisplayCoordinates(true);
			twitter.updateStatus(status);
			return OK_TWITTER;
		} catch (TwitterException e) {
			Log.e(TAG, "Twitter post failed: " + e.getMessage());
			return e.getMessage() == null ? "Twitter error" : e.getMessage();
		} catch (IllegalStateException e) {
			Log.e(TAG, "Twitter post failed: " + e.getMessage());
			return e.getMessage() == null ? "Twitter error" : e.getMessage();
		}
	}

	/**
	 * Posts in the background; then, on the main thread, Track Me adds the social waypoint, marked
	 * posted or left for the sync service to post.
	 */
	public void startSocialPostingProcess() {
		final String text = getTwittText(mActivity, mDistance, mDestName);
		final ORVSocialTokensManager tokenManager = new ORVSocialTokensManager();
		tokenManager.loadSocialTokensFromSettings(mActivity);
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean posted = OK_TWITTER.equals(postTwitt(text, tokenManager.getTwitter()));
				if (Thread.currentThread().isInterrupted())
					return;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mActivity instanceof ORVTrackMeActivity && !mActivity.isFinishing()) {
							((ORVTrackMeActivity) mActivity).addSocialNetworkWaypoint(mLatitude, mLongitude, mElevation, mDistance,
									0, mActivity.getString(R.string.ID_SOCIAL_POST_WAYPOINT_NAME), text, mDestName, posted);
						}
					}
				});
			}
		}, TAG);
		mThread.start();
	}

	/**
	 * Stops a post still in progress from reaching the activity.
	 */
	public void stopThread() {
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}
}
