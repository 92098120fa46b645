// Stand-in for the support library's FragmentActivity (served only as an AAR): its callers use only Activity members.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
