// Stand-in for the support library's obfuscated activity base class that MainActivity extends:
// a plain Activity, since the app uses only the platform's fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class o extends Activity {
}
