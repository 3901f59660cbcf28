/*
 * Captures what the package manager reports about the license package: its package info with
 * signatures, its licensing service entry, the SHA-1 of its signing certificate and the package
 * that installed it. load runs each lookup in its own try block, so a failing lookup nulls only
 * its own field and the others are still filled. toString renders the result for logging.
 */
package com.alvatix.titan.carrier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.alvatix.titan.LicensingComponent;

public final class LicenseAppInfo {
    public final PackageInfo packageInfo;
    public final ServiceInfo serviceInfo;
    public final String signature;
    public final String installer;

    public LicenseAppInfo(PackageInfo packageInfo, ServiceInfo serviceInfo, String signature, String installer) {
        this.packageInfo = packageInfo;
        this.serviceInfo = serviceInfo;
        this.signature = signature;
        this.installer = installer;
    }

    /**
     * Never returns null; any lookup that fails leaves its field null, so callers must null-check
     * every field.
     */
    public static LicenseAppInfo load(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo("com.alvatix.license", PackageManager.GET_SIGNATURES);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        ServiceInfo licensingServiceInfo = null;
        try {
            licensingServiceInfo = packageManager.getServiceInfo(LicensingComponent.LICENSING_SERVICE, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String signature = null;
        try {
            // getSignature returns null for a null packageInfo, so a failed package lookup simply
            // carries through here.
            signature = LicenseManager.getSignature(packageInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String installer = null;
        try {
            installer = packageManager.getInstallerPackageName("com.alvatix.license");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new LicenseAppInfo(packageInfo, licensingServiceInfo, signature, installer);
    }

    @Override
    public String toString() {
        String s = "{ signature: " + signature;
        s += ", installer: " + installer;
        s += ", packageInfo.vn: " + (packageInfo == null ? null : packageInfo.versionName);
        s += ", packageInfo.vc: " + (packageInfo == null ? null : packageInfo.versionCode);
        // Guarded so the string can still be built when the service lookup failed.
        s += ", licensingServiceInfo.enabled: " + (serviceInfo == null ? null : serviceInfo.enabled);
        s += ", licensingServiceInfo.exported:" + (serviceInfo == null ? null : serviceInfo.exported);
        return s + " }";
    }
}
