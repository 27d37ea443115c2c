/*
 * Screen that runs one or more bundle downloads through BundleDownloadService and mirrors their
 * progress. onCreate queues the provider passed in the intent, and for resources possibly a map
 * provider after it, then starts and binds the service. Once connected, the service gets
 * mResultReceiver, and its numeric result codes drive the progress bars, labels, buttons and Wi-Fi
 * checkbox. The start button hands the queue and the chosen network policy to the service, and the
 * stop button asks it to stop. Code 4 posts a notification and finishes with RESULT_OK, and the
 * back key does nothing.
 */
package com.melvera.ORV.ResourceDownload;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvera.ORV.Activity.BaseActivity;
import com.melvera.ORV.NotificationBarIds;
import com.melvera.ORV.R;
import com.melvera.ORV.StartUp.MainORVActivity;
import com.melvera.ORV.Widget.ControlBar;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

public final class BundleDownloadActivity extends BaseActivity {

	private static final String TAG = "BundleDownloadActivity";
	public static final String INTENT_EXTRA_BUNDLE_PROVIDER = "BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER";
	public static final String INTENT_EXTRA_TITLE_ID = "BundleDownloadActivity.INTENT_EXTRA_TITLE_ID";
	/**
	 * Stored in this activity's own private preferences, and read with a default of true, so Wi-Fi
	 * only is checked on first use.
	 */
	private static final String PREF_KEY_DOWNLOAD_ON_WIFI_ONLY = "BundleDownloadActivity.PREF_KEY_DOWNLOAD_ON_WIFI_ONLY";

	private ProgressBar mTotalProgressBar;
	private ProgressBar mCurrentFileProgressBar;
	private TextView mCurrentFileSizeTextView;
	private TextView mDownloadedFileSizeTextView;
	private TextView mCurrentFileProgressLabelTextView;
	private TextView mTotalProgressLabelTextView;
	private TextView mTitleTextView;
	private CheckBox mWifiOnlyCheckBox;
	private ControlBar mTopControlBar;
	private ControlBar mBottomControlBar;
	/**
	 * Filled once in onCreate and handed whole to the service each time start is pressed.
	 */
	private final Queue<BundleProvider> mDownloadQueue = new LinkedList<BundleProvider>();
	/**
	 * Action ids returned by ControlBar.addAction; they stay 0 until onCreate adds the buttons,
	 * which onServiceConnected checks with > 0.
	 */
	private int mStartDownloadButton = 0;
	private int mStopDownloadButton = 0;

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;

	private BundleDownloadService mBoundService;
	/**
	 * True only when bindService returned true; doUnbindService relies on it so unbindService is
	 * never called without a binding.
	 */
	private boolean mIsBound;
	private SharedPreferences mPreferences;

	/**
	 * The Handler binds to the looper of the thread that constructs the activity, so the results
	 * below are handled on that thread.
	 */
	private final DownloadResultReceiver mResultReceiver = new DownloadResultReceiver(new Handler(),
			new DownloadResultReceiver.Receiver() {
		@Override
		public void onReceiveResult(final int resultCode, final Bundle resultData) {
			// Any result may carry this optional text; it is applied first, so codes 4, 5 and 6
			// then overwrite the title with their own string id.
			final String currentActionText = resultData
					.getString("com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC");
			if (currentActionText != null)
				mTitleTextView.setText(currentActionText);

			switch (resultCode) {
			case 1: {
				// current file progress
				final int currentFileProgress = resultData.getInt(
						"com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS", 0);
				final int currentFileSize = resultData.getInt(
						"com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_SIZE", 0);
				// Max is set before progress because ProgressBar clamps progress to the current
				// max.
				mCurrentFileProgressBar.setMax(currentFileSize);
				mCurrentFileProgressBar.setProgress(currentFileProgress);

				// Values are divided by 1024 for display, e.g. 5120 becomes "5.0 MB"; the decimal
				// separator follows the default locale.
				mDownloadedFileSizeTextView
						.setText(String.format("%.1f MB", currentFileProgress / 1024.0f));
				mCurrentFileSizeTextView
						.setText(String.format("%.1f MB", currentFileSize / 1024.0f));
				break;
			}
			case 2: {
				// total download progress
				final int totalFileCount = resultData.getInt(
						"com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT", 0);
				final int totalFileProgress = resultData.getInt(
						"com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS", 0);
				// The total bar counts files, e.g. max 10 and progress 3 shows three of ten files
				// done.
				mTotalProgressBar.setMax(totalFileCount);
				mTotalProgressBar.setProgress(totalFileProgress);
				break;
			}
			case 3: {
				// total verify progress
				final int totalFileCount = resultData.getInt(
						"com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT", 0);
				final int totalFileProgress = resultData.getInt(
						"com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS", 0);
				mTotalProgressBar.setMax(totalFileCount);
				mTotalProgressBar.setProgress(totalFileProgress);
				// Verification reuses the total bar under a different label and blanks the
				// per-file views, which no longer apply.
				mTotalProgressLabelTextView.setText(R.string.ID_BUNDLE_VERIFY_PROGRESS_TEXT);
				mCurrentFileProgressBar.setProgress(0);
				mCurrentFileSizeTextView.setText("");
				mDownloadedFileSizeTextView.setText("");
				break;
			}
			case 4:
				// download finished
				mTitleTextView.setText(resultData
						.getInt("com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"));

				// Tapping the notification opens MainORVActivity as a launcher entry.
				final Intent notificationIntent = new Intent(BundleDownloadActivity.this, MainORVActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				showFinishedNotification(resultData
						.getInt("com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"),
						notificationIntent);
				// The caller receives RESULT_OK only here; the activity closes itself, since back
				// is blocked.
				BundleDownloadActivity.this.setResult(Activity.RESULT_OK);
				BundleDownloadActivity.this.finish();
				break;
			// Codes 5 and 6 are handled identically: the UI returns to its ready state and shows
			// the result text.
			case 5:
				resetUIViews();
				mTitleTextView.setText(resultData
						.getInt("com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"));
				break;
			case 6:
				resetUIViews();
				mTitleTextView.setText(resultData
						.getInt("com.melvera.ORV.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID"));
				break;
			case 7:
				// download started
				mBottomControlBar.enableAction(mStartDownloadButton, false);
				mBottomControlBar.enableAction(mStopDownloadButton, true);
				mWifiOnlyCheckBox.setEnabled(false);
				mTotalProgressLabelTextView.setText(R.string.ID_BUNDLE_DOWNLOAD_PROGRESS_TEXT);
				mCurrentFileProgressLabelTextView.setText(R.string.ID_BUNDLE_CURRENT_FILE_PROGRESS_TEXT);
				break;
			// Clears all progress and disables both buttons, leaving the user no action on this
			// screen.
			case 8:
				mTotalProgressLabelTextView.setText("");
				mCurrentFileProgressLabelTextView.setText("");
				mTotalProgressBar.setProgress(0);
				mCurrentFileProgressBar.setProgress(0);
				mCurrentFileSizeTextView.setText("");
				mDownloadedFileSizeTextView.setText("");
				mBottomControlBar.enableAction(mStartDownloadButton, false);
				mBottomControlBar.enableAction(mStopDownloadButton, false);
				break;
			default:
				break;
			}
		}
	});

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The cast requires the service to return its LocalBinder.
			mBoundService = ((BundleDownloadService.LocalBinder) service).getService();
			// Syncs the buttons with the service, which may already be downloading when this
			// activity binds.
			if (mStopDownloadButton > 0) {
				final boolean downloadInProgress = mBoundService == null ? false : mBoundService.isDownloading();
				mBottomControlBar.enableAction(mStopDownloadButton, downloadInProgress);
				mBottomControlBar.enableAction(mStartDownloadButton, !downloadInProgress);
				mWifiOnlyCheckBox.setEnabled(!downloadInProgress);
			}
			Logger.d(TAG, "Service is now bound");

			// Registered only once connected; until then no progress reaches this screen.
			mBoundService.setResultReceiver(mResultReceiver);
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// With the service gone, doDownload becomes a no-op.
			mBoundService = null;
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Assert.assertTrue(getIntent().hasExtra(INTENT_EXTRA_BUNDLE_PROVIDER));
		Assert.assertTrue(getIntent().hasExtra(INTENT_EXTRA_TITLE_ID));

		mPreferences = getPreferences(Context.MODE_PRIVATE);

		setContentView(R.layout.activity_bundle_download);

		mTotalProgressBar = (ProgressBar) findViewById(R.id.totalProgressBar);
		mCurrentFileProgressBar = (ProgressBar) findViewById(R.id.perFileProgressBar);
		mCurrentFileSizeTextView = (TextView) findViewById(R.id.totalFileSizeTextView);
		mDownloadedFileSizeTextView = (TextView) findViewById(R.id.downloadedTextView);
		mCurrentFileProgressLabelTextView = (TextView) findViewById(R.id.currentFileProgressLabel);
		mTotalProgressLabelTextView = (TextView) findViewById(R.id.totalProgressLabel);
		mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		mWifiOnlyCheckBox = (CheckBox) findViewById(R.id.wifiOnlyCheckBox);

		final int titleStringId = getIntent().getIntExtra(INTENT_EXTRA_TITLE_ID, 0);
		if (titleStringId != 0)
			mTitleTextView.setText(titleStringId);

		mWifiOnlyCheckBox.setChecked(mPreferences.getBoolean(PREF_KEY_DOWNLOAD_ON_WIFI_ONLY, true));
		mTopControlBar = (ControlBar) findViewById(R.id.topControlBar);
		mTopControlBar.setTitle(getString(R.string.ID_DOWNLOAD));

		// mBoundService is still null here because binding happens at the end of onCreate, so this
		// is false and the real state is applied in onServiceConnected.
		final boolean downloadInProgress = mBoundService == null ? false : mBoundService.isDownloading();

		mBottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
		mStartDownloadButton = mBottomControlBar.addAction(getString(R.string.ID_BUNDLE_START_DOWNLOAD),
				ControlBar.Alignment.RIGHT, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						doDownload();
					}
				});
		mStopDownloadButton = mBottomControlBar.addAction(getString(R.string.ID_BUNDLE_STOP_DOWNLOAD),
				ControlBar.Alignment.RIGHT, new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						doStop();
					}
				});
		mBottomControlBar.enableAction(mStartDownloadButton, !downloadInProgress);
		mBottomControlBar.enableAction(mStopDownloadButton, downloadInProgress);
		mWifiOnlyCheckBox.setEnabled(!downloadInProgress);
		mWifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// Each toggle is saved at once; apply writes asynchronously.
				mPreferences.edit().putBoolean(PREF_KEY_DOWNLOAD_ON_WIFI_ONLY, isChecked).apply();
			}

		});

		// One builder is kept and reused by showFinishedNotification; the notification cancels
		// itself when tapped and alerts only once.
		mNotificationBuilder = new NotificationCompat.Builder(this).setAutoCancel(true).setOnlyAlertOnce(true)
				.setContentTitle(getString(R.string.ID_SERVICE_NOTIFICATION_BUNDLE_DOWNLOAD_TITLE))
				.setSmallIcon(R.drawable.adp_global_launchersmall_icon);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The queue is built and the service started and bound only when isViewCyclerRunning()
		// returns false.
		if (!isViewCyclerRunning()) {
			final BundleProvider bundleProvider = getIntent().getParcelableExtra(INTENT_EXTRA_BUNDLE_PROVIDER);
			// The provider gets this activity as its context after being read from the intent.
			bundleProvider.setContext(this);
			mDownloadQueue.add(bundleProvider);
			// MAPS is queued alone; RESOURCES may append a map provider so maps download after
			// resources; any other type fails the assertion.
			switch (bundleProvider.getType()) {
			case MAPS:
				break;
			case RESOURCES:
				if (getResources().getBoolean(R.bool.DOWNLOAD_MAPS_SEPARATELY)) {
					final File savePath = getApplicationFilePath();
					final BundleProvider mapBundleProvider = new MapBundleProvider(this, savePath);
					mDownloadQueue.add(mapBundleProvider);
				}
				break;
			default:
				Assert.fail();
				break;
			}

			// Starting the service before binding keeps it alive after onDestroy unbinds, so a
			// running download is not torn down with the screen.
			startService(new Intent(this, BundleDownloadService.class));
			doBindService();
		}
	}

	@Override
	public void onDestroy() {
		// Unbinds before the superclass teardown so the receiver is detached while the activity
		// still exists.
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// disable back press
	}

	private void resetUIViews() {
		// Returns the controls to the ready state: start enabled, stop disabled and the Wi-Fi
		// choice editable again.
		mBottomControlBar.enableAction(mStartDownloadButton, true);
		mBottomControlBar.enableAction(mStopDownloadButton, false);
		mWifiOnlyCheckBox.setEnabled(true);
		mTotalProgressLabelTextView.setText(R.string.ID_BUNDLE_DOWNLOAD_PROGRESS_TEXT);

		mTotalProgressBar.setProgress(0);
		mCurrentFileProgressBar.setProgress(0);
		mCurrentFileSizeTextView.setText("");
		mDownloadedFileSizeTextView.setText("");
	}

	private void showFinishedNotification(final int resId, final Intent intent) {
		mNotificationBuilder
				.setContentIntent(PendingIntent.getActivity(BundleDownloadActivity.this, 0, intent, 0))
				.setContentText(getString(resId))
				.setTicker(getString(resId));
		// The id comes from the enum ordinal, so each new finish notification replaces the
		// previous one.
		mNotificationManager.notify(NotificationBarIds.BUNDLE_DOWNLOAD_FINISHED.ordinal(),
				mNotificationBuilder.build());
	}

	private void doBindService() {
		Logger.i(TAG, "binding to service");
		// BIND_AUTO_CREATE creates the service if it is not running; the connection result arrives
		// later in mConnection.
		mIsBound = bindService(new Intent(this, BundleDownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// The binding is released whenever bindService succeeded; the receiver is cleared only
		// when the connection has been made.
		if (mIsBound) {
			Logger.i(TAG, "unbinding from service");
			// Detaching the receiver stops the service from delivering results to this activity
			// after it is destroyed.
			if (mBoundService != null)
				mBoundService.setResultReceiver(null);
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	private void doDownload() {
		// Pressing start does nothing until the service is connected.
		if (mBoundService == null)
			return;
		final NetworkConnectivity.AllowedNetworks allowedNetworks = mWifiOnlyCheckBox.isChecked()
				? NetworkConnectivity.AllowedNetworks.WIFI_ONLY
				: NetworkConnectivity.AllowedNetworks.ANY_NETWORK;
		// The UI changes only if the service accepts the tasks; when it returns false the screen
		// stays as it was.
		if (mBoundService.setDownloadTasks(mDownloadQueue, allowedNetworks)) {
			mBottomControlBar.enableAction(mStartDownloadButton, false);
			mBottomControlBar.enableAction(mStopDownloadButton, true);
			mWifiOnlyCheckBox.setEnabled(false);

			// The controls are locked before the first task starts, so a fast result code 7 or 8
			// still sees the final button state.
			mBoundService.startDownloadNextTask();
		}
	}

	private void doStop() {
		// Only stop is disabled here; start stays disabled until a later result, such as code 5 or
		// 6 through resetUIViews, re-enables it.
		mBottomControlBar.enableAction(mStopDownloadButton, false);
		mBoundService.stopDownloadTask();
	}

}
