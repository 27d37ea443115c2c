/*
 * Builds notifications whose text may be too long for one line. LongMessageBuilder passes each
 * setting to a NotificationCompat builder, and passes title, text, time and icon to a custom
 * RemoteViews layout as well. On API 16 and above, build uses the big-text style. Below that, it
 * builds the stock notification, checks its inflated layout to decide whether the custom icon
 * keeps its background, and then swaps in the custom layout.
 */
package com.melvera.ORV.Util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.melvera.ORV.R;
import com.quanotra.SmartEco.Util.Assert;

import java.util.Calendar;

public class CustomNotification {

    public static class LongMessageBuilder {
        private final NotificationCompat.Builder mBuilder;
        private final RemoteViews mCustomContentView;
        private final Context mContext;
        /**
         * Text for the expanded big-text style; it starts empty in case setContentText is never
         * called.
         */
        private CharSequence mExpandedText;

        public LongMessageBuilder(Context context) {
            Assert.assertNotNull(context);
            mExpandedText = "";
            mContext = context;
            mBuilder = new NotificationCompat.Builder(context);
            mCustomContentView = new RemoteViews(context.getPackageName(),
                    R.layout.notification_longdescription);
            // Sets the timestamp to the current time by default, so both the builder and the
            // custom layout show a time even without a setWhen call.
            setWhen(Calendar.getInstance().getTimeInMillis());
        }


        /**
         * Only the builder receives this setting, as does setAutoCancel; the custom layout has no
         * view for it.
         */
        public LongMessageBuilder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public LongMessageBuilder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            mCustomContentView.setTextViewText(R.id.title, title);
            return this;
        }

        public LongMessageBuilder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            mExpandedText = text;
            mCustomContentView.setTextViewText(R.id.text, text);
            return this;
        }


        public LongMessageBuilder setWhen(long when) {
            mBuilder.setWhen(when);
            // Calls setTime on the view with id time through RemoteViews, so that view must offer
            // a setTime(long) method that RemoteViews can invoke.
            mCustomContentView.setLong(R.id.time, "setTime", when);
            return this;
        }

        public LongMessageBuilder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public LongMessageBuilder setSmallIcon(int resourceId) {
            mBuilder.setSmallIcon(resourceId);
            mCustomContentView.setImageViewResource(R.id.icon, resourceId);
            return this;
        }


        @SuppressWarnings("deprecation")
        private void checkIconBackground(Notification nonCustomisedNotification) {
            LinearLayout group = new LinearLayout(mContext);
            // Inflates the stock layout into a throwaway parent only so it can be inspected; the
            // views are removed right after the check.
            ViewGroup event = (ViewGroup) nonCustomisedNotification.contentView
                    .apply(mContext, group);
            boolean hasBackground = checkViewgroupIconHasBackground(event);
            group.removeAllViews();
            // A resource id of 0 clears the custom icon's background, matching a stock icon that
            // has none.
            if (!hasBackground) {
                // remove background
                mCustomContentView.setInt(R.id.icon,
                        "setBackgroundResource",
                        0);
            }
        }

        /**
         * Searches depth-first for the stock icon view; its background counts as missing if the
         * drawable is null, transparent or not visible. Finding the icon ends the loop at that
         * level, a nested group that reports false stops any further descent, and a tree with no
         * icon reports true, so the background is kept.
         */
        private boolean checkViewgroupIconHasBackground(ViewGroup group) {
            boolean hasBackground = true;
            final int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                if (child instanceof ImageView &&
                        child.getId() == android.R.id.icon) {
                    ImageView iv = (ImageView) child;
                    Drawable d = iv.getBackground();
                    if ((d == null) ||
                            (d.getOpacity() == PixelFormat.TRANSPARENT) ||
                            !d.isVisible()) {
                        hasBackground = false;
                    }
                    break;
                } else if (hasBackground &&
                        child instanceof ViewGroup) {
                    hasBackground = checkViewgroupIconHasBackground((ViewGroup) child);
                }
            }
            return hasBackground;
        }

        public Notification build() {
            // Big text style needs API level 16
            final boolean hasBigTextNotifications = Build.VERSION.SDK_INT >= 16;
            // Obtain Notification object for the built up style, lights, icon, when etc.
            Notification notification;
            if (hasBigTextNotifications) {
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(mExpandedText));
                notification = mBuilder.build();
            } else {
                notification = mBuilder.build();
                // Drop the icon background if the stock layout shows none
                checkIconBackground(notification);
                // Using custom designed notification view prior to Android 16, it does not have long text support
                notification.contentView = mCustomContentView;
            }
            return notification;
        }
    }

}
