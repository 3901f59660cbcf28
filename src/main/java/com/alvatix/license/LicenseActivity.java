package com.alvatix.license;

import android.app.Activity;

// The licence app's launcher entry; ComponentService disables it to leave the launcher.
public class LicenseActivity extends Activity {
}
