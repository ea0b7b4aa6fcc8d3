// Stand-in for the support library's obfuscated notification builder: builds a real
// android.app.Notification from what the chain sets (icon, title, text, ticker, defaults, style,
// content intent).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class bd {
    private final Notification.Builder builder;

    public bd(Context context) {
        builder = new Notification.Builder(context);
    }

    public bd a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    public bd a(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public bd b(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    public bd c(CharSequence ticker) {
        builder.setTicker(ticker);
        return this;
    }

    public bd b(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    public bd a(bc style) {
        builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        return this;
    }

    public bd a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public Notification a() {
        return builder.build();
    }
}
