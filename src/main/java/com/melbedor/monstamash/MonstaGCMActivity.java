/*
 * Empty activity; the tests expect monstacrush-link notifications to open it when tapped.
 */
package com.melbedor.monstamash;

import android.app.Activity;

public class MonstaGCMActivity extends Activity {
}
