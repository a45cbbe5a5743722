/*
 * Stand-in for the support library's activity class android.support.v7.a.d, which no reachable
 * registry serves: a plain Activity.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}
