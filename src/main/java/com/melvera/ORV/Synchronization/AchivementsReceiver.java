/*
 * Listens on the app's local broadcast bus for sync status messages and turns each one into
 * feedback on the owning activity or into a callback. The constructor builds one receiver. start
 * registers it and stop unregisters it, so the two calls must be paired. Every message first hides
 * the wait bar and is then dispatched by its status type.
 */
package com.melvera.ORV.Synchronization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.ORV.Activity.BaseORVActivity;
import com.melvera.ORV.Settings.IconsGroupListFragment;
import com.melvera.ORV.Settings.ORVTextItemsGroupListActivity;

import java.util.ArrayList;
import java.util.List;

public class AchivementsReceiver
{
	final protected BaseORVActivity mActivity;
	final protected ProcessAchivement mProcess;
	private final BroadcastReceiver mReceiver;

	/**
	 * Callback side of the receiver. disconnect runs after a terminal status (done or either
	 * error), and process receives the list carried by an ACHIVEMENT message.
	 */
	public interface ProcessAchivement
	{
		public void disconnect();
		public void process(List<IconsGroupListFragment.AchivementItemData> aAchivements);
	}

	public AchivementsReceiver(BaseORVActivity activity, ProcessAchivement process)
	{
		mActivity = activity;
		mProcess = process;

		// The wrapper forwards to the protected doOnReceive, so a subclass can change how messages
		// are handled while the same receiver instance is registered and unregistered.
		mReceiver =  new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				doOnReceive(context, intent);
			}
		};
	}

	protected void doOnReceive(Context context, Intent intent)
	{
		final SyncService.StatysType type = (SyncService.StatysType) intent.getSerializableExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TYPE");

		mActivity.getBarManager().setDialogBarVisibility(false); //remove wait Screen

		switch (type)
		{
			// When STATUS is absent it defaults to 0. On the text items list screen the same id is
			// also added as a warning.
			case INFO: {
				mActivity.getBarManager().showNotificationDialog(intent.getIntExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS", 0), 0);
				if (mActivity instanceof ORVTextItemsGroupListActivity){
					((ORVTextItemsGroupListActivity)mActivity).addWarningById(intent.getIntExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS", 0), true);
				}
			}
			break;

			case ERROR_RESTART_REQUIRED:
			case ERROR:
			case DONE: {
				int id = intent.getIntExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS", 0);
				String text = intent.getStringExtra("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_TEXT");
				// With no positive id and no text, no dialog is shown and the list screen gets
				// warning -1 with false. Otherwise a positive id wins over text. For example, id 0
				// with text set shows the text dialog.
				if (id <= 0 && text == null) {
					mActivity.getBarManager().setDialogBarVisibility(false);
					if (mActivity instanceof ORVTextItemsGroupListActivity){
						((ORVTextItemsGroupListActivity)mActivity).addWarningById(-1, false);
					}
				}
				else{
					if (id > 0) {
						mActivity.getBarManager().showOkDialog(id, 0);
					} else {
						mActivity.getBarManager().showOkDialog(text, 69208574, 0);
					}
				}

				mProcess.disconnect(); //next view will connect again
			}
			break;

			case ACHIVEMENT: {
				// getParcelableArrayListExtra yields null when the extra is missing, and that null
				// is passed to process unchanged.
				ArrayList<IconsGroupListFragment.AchivementItemData> achison = intent.getParcelableArrayListExtra("com.melvera.ORV.SocialPosting.SaveTrailService.ACHIVEMENT");
				mProcess.process(achison);
			}
			break;
		}
	}

	public void start(Context context)
	{
		// Only intents with this action reach the receiver. stop must get a context tied to the
		// same LocalBroadcastManager instance.
		IntentFilter filter = new IntentFilter("com.melvera.ORV.SocialPosting.SaveTrailService.STATUS_MESSAGE");
		LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, filter);
	}

	public void stop(Context context)
	{
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mReceiver);
	}
}
