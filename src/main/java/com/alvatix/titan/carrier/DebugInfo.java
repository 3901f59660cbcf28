/*
 * Builds a multi-line plain-text report of the device, the caller-supplied flags, the current
 * paid-license state and the installed license and main packages. Each field is one "key: value"
 * line between fixed marker lines. Each package section reads the package manager with signatures
 * requested and hashes the signing certificate through LicenseManager.getSignature. The license
 * state goes through the LicenseManager singleton, so building the report can trigger a full
 * license refresh on the calling thread.
 */
package com.alvatix.titan.carrier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alvatix.titan.LicensingComponent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugInfo {

    /**
     * Locale.US keeps the digits and separators the same whatever the device language is.
     */
    public static String formatTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static String buildDebugInfo(Context context, String from, String udid, String isFreeTrail, String adsEnabled) {
        StringBuilder builder = new StringBuilder();
        builder.append("------Info for debug. DO NOT modify.------").append("\n");
        builder.append("from: ").append(from).append("\n");
        builder.append("model: ").append(Build.MODEL).append("\n");
        builder.append("android: ").append(Build.VERSION.RELEASE).append("\n");
        builder.append("udid: ").append(udid).append("\n");
        builder.append("isFreeTrail: ").append(isFreeTrail).append("\n");
        builder.append("adsEnabled: ").append(adsEnabled).append("\n");
        // hasPaidLicense refreshes licenses synchronously when nothing is cached yet, so this line
        // can be slow.
        builder.append("hasLicense: ").append(hasPaidLicense(context)).append("\n");
        PackageManager pm = context.getPackageManager();
        builder.append("------license app------").append("\n");
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.alvatix.license", PackageManager.GET_SIGNATURES);
            builder.append("vn: ").append(packageInfo.versionName).append("\n");
            builder.append("vc: ").append(packageInfo.versionCode).append("\n");
            builder.append("source: ").append(pm.getInstallerPackageName(packageInfo.packageName)).append("\n");
            builder.append("firstInstallTime: ").append(formatTime(packageInfo.firstInstallTime)).append("\n");
            builder.append("lastUpdateTime: ").append(formatTime(packageInfo.lastUpdateTime)).append("\n");
            // getSignature yields null unless exactly one signing certificate is present, so this
            // line can print "null".
            builder.append("signature: ").append(LicenseManager.getSignature(packageInfo)).append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            builder.append("license app not installed").append("\n");
        } catch (Exception e) {

        }
        builder.append("------main app------").append("\n");
        try {
            PackageInfo packageInfo = pm.getPackageInfo("com.alvatix.premium", PackageManager.GET_SIGNATURES);
            builder.append("vn: ").append(packageInfo.versionName).append("\n");
            builder.append("vc: ").append(packageInfo.versionCode).append("\n");
            builder.append("signature: ").append(LicenseManager.getSignature(packageInfo)).append("\n");
        } catch (PackageManager.NameNotFoundException e) {
            builder.append("main app not installed").append("\n");
        } catch (Exception e) {

        }
        builder.append("------Info for debug. DO NOT modify.------").append("\n");
        return builder.toString();
    }

    /**
     * Reads the PAID_LICENSE entry from the singleton's cached map, computing the map first if it
     * has never been filled.
     */
    public static boolean hasPaidLicense(Context context) {
        return LicenseManager.getInstance(context).hasLicense(LicensingComponent.LicenseType.PAID_LICENSE);
    }
}
