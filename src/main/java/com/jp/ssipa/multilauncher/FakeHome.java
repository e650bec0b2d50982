package com.jp.ssipa.multilauncher;

import android.app.Activity;

/**
 * Declares no members; all it does comes from Activity itself.
 */
public class FakeHome extends Activity {
}
