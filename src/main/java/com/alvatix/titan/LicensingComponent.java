/*
 * Holds the licensing service's component name and the license kinds that license lookups key on.
 */
package com.alvatix.titan;

import android.content.ComponentName;

public class LicensingComponent {
    public static final ComponentName LICENSING_SERVICE = new ComponentName("com.alvatix.license", "com.alvatix.license.LicensingService");

    public enum LicenseType  {
        CARRIER,
        PAID_LICENSE
    }
}
