/* Stand-in for the support-library class that SIFActivity constructs with the activity at the
 * end of onCreate. Nothing in the project says more of what it does, so it does nothing. */
package android.support.v4.util;

import android.app.Activity;

public class initUI {
    public initUI(Activity activity) {
    }
}
