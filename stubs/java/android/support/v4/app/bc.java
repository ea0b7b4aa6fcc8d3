// Stand-in for the support library's obfuscated big-text notification style: keeps the big text
// for bd to put on the real notification.
package android.support.v4.app;

public class bc {
    CharSequence bigText;

    public bc a(CharSequence text) {
        bigText = text;
        return this;
    }
}
