/*
 * An empty Activity subclass that adds nothing to Activity.
 */
package com.syvetor.nsaster.base;

import android.app.Activity;

public class BaseActivity extends Activity {
}
