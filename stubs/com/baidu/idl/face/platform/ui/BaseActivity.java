package com.baidu.idl.face.platform.ui;

import android.app.Activity;

/**
 * Stand-in for the Baidu face SDK's base activity: a plain Activity.
 */
public class BaseActivity extends Activity {
}
