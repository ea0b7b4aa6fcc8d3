package com.lorrelix.dzzz.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.bc;
import android.support.v4.app.bd;

import com.lorrelix.dzzz.R;
import com.lorrelix.dzzz.main.MainActivity;

public class NotificationHelper{

    /**
     * Tapping the notification opens MainActivity and removes the notification.
     */
    public static void showNotification(Context context){

        // Sets an ID for the notification
        int mNotificationId = 001;
        bd mBuilder =
                new bd(context)
                        .a(R.mipmap.ic_launcher)
                        .a(context.getResources().getString(R.string.notification_title))
                        .b(context.getResources().getString(R.string.notification_content))
                        .c(context.getResources().getString(R.string.notification_ticker))
                        .b(6);

        // Expanded style that shows the notification content
        bc bigStyle = new bc();
        bigStyle.a(context.getResources().getString(R.string.notification_content));
        mBuilder.a(bigStyle);

        Intent resultIntent = new Intent(context, MainActivity.class);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras instead of
        // creating another.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.a(resultPendingIntent);
        Notification notification = mBuilder.a();
        // Assignment replaces every flag the builder set, leaving only auto-cancel and lights.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;


        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1 means each call replaces the previous notification instead of adding one.
        mNotificationManager.notify(mNotificationId, notification);
    }
}
