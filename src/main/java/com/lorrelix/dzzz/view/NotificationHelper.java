/*
 * Posts one notification whose text comes from string resources and which opens MainActivity when
 * tapped.
 */
package com.lorrelix.dzzz.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.MainActivity;

public class NotificationHelper{

    public static void showNotification(Context context){

        // Sets an ID for the notification
        int mNotificationId = 1;
        Notification.Builder mBuilder =
                new Notification.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getResources().getString(R.string.notification_title))
                        .setContentText(context.getResources().getString(R.string.notification_content))
                        .setTicker(context.getResources().getString(R.string.notification_ticker))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        // Expanded style that shows the notification content
        Notification.BigTextStyle bigStyle = new Notification.BigTextStyle();
        bigStyle.bigText(context.getResources().getString(R.string.notification_content));
        // The big-text style lets the expanded notification show the whole content string instead
        // of a single line.
        mBuilder.setStyle(bigStyle);

        Intent resultIntent = new Intent(context, MainActivity.class);

        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent for MainActivity and
        // updates it if it already exists.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification notification = mBuilder.build();
        // Assigning flags replaces any flags the builder set; auto-cancel removes the notification
        // once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;


        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 1 means each call replaces the notification already posted instead of
        // adding another.
        mNotificationManager.notify(mNotificationId, notification);
    }
}
