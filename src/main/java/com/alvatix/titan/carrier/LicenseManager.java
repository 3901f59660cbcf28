/*
 * Works out which license kinds the device holds and tells registered callbacks when that answer
 * changes. A process-wide singleton keeps a map from license type to the packages that provide it.
 * PAID_LICENSE needs a matching signature on the license package, then either the licensing
 * service via LicenseChecker or a Play Store installer. Every type can also come from services
 * that answer a custom intent. refreshLicenses or the checker's onLicenseChanged rebuilds the map,
 * then callbacks run on the handler of the thread that created the singleton.
 */
package com.alvatix.titan.carrier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alvatix.license.LicenseChecker;
import com.alvatix.titan.LicensingComponent.LicenseType;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.alvatix.titan.LicensingComponent.LICENSING_SERVICE;
import static com.alvatix.titan.LicensingComponent.LicenseType.PAID_LICENSE;

public class LicenseManager {
    private static LicenseManager instance;
    /**
     * Bound to the looper of whichever thread first calls getInstance; Looper.myLooper() is null
     * on a thread without one, so that first call must come from a looper thread.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private final Context context;
    /**
     * Held weakly, so a listener that nothing else references stops being notified once it is
     * collected.
     */
    private final WeakCallbackList<LicenseCallback> callbacks = new WeakCallbackList<>();
    private final LicenseChecker licenseChecker;
    private final LicenseChecker.LicenseListener licenseListener = new LicenseChecker.LicenseListener() {

        @Override
        public void onNeedRetry() {
            Log.d("titan", "onNeedRetry()");
        }

        @Override
        public void onRemoteError(int errorCode) {
            Log.d("titan", "onRemoteError() errorCode: " + errorCode);
        }

        @Override
        public void onLocalError(int errorCode, Throwable e) {
            Log.d("titan", "onLocalError() errorCode: " + errorCode);
        }

        @Override
        public void onLicenseChanged(boolean isLicensed) {
            Log.d("titan", "onLicenseChanged() isLicensed: " + isLicensed);

            Map<LicenseType, List<String>> licenseMap = new HashMap<>();
            for (LicenseType type : LicenseType.values()) {
                if (type != LicenseType.PAID_LICENSE) {
                    List<String> licenseComponent = resolveComponents(context, type);
                    if (licenseComponent != null) {
                        licenseMap.put(type, licenseComponent);
                    }
                }
            }
            if (isLicensed) {
                licenseMap.put(PAID_LICENSE, Collections.singletonList("com.alvatix.license"));
            }
            notifyListeners(licenseMap);
        }
    };
    /**
     * Null until the first refresh; hasLicense treats null as not yet computed, while an empty map
     * means computed with no licenses.
     */
    private Map<LicenseType, List<String>> licenseMap;

    private LicenseManager(final Context context) {
        this.context = context;
        licenseChecker = new LicenseChecker(context, LICENSING_SERVICE);
        licenseChecker.setCallback(licenseListener);
    }

    /**
     * Keeps the application context, so the singleton does not hold on to whichever activity or
     * service called it first.
     */
    public static LicenseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LicenseManager.class) {
                if (instance == null) {
                    instance = new LicenseManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * A null packageInfo, missing signatures or more than one signer all give null.
     */
    public static String getSignature(PackageInfo packageInfo) throws NoSuchAlgorithmException {
        if (packageInfo == null) {
            return null;
        }
        if (packageInfo.signatures != null && packageInfo.signatures.length == 1) {
            return sha1Hex(packageInfo.signatures[0].toByteArray());
        }
        return null;
    }

    public static String sha1Hex(byte[] signature) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(signature);
        return toHex(md.digest());
    }

    private void notifyListeners(final Map<LicenseType, List<String>> licenseMap) {
        synchronized (this) {
            this.licenseMap = licenseMap;
        }

        // Callbacks run later on the handler thread, so they see the map stored just above.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (callbacks) {
                    WeakCallbackList.Cursor<LicenseCallback> iterator = callbacks.iterator();
                    LicenseCallback callback;
                    while ((callback = iterator.next()) != null) {
                        callback.notifyChanged();
                    }
                }
            }
        });
    }

    public static String toHex(byte[] bytes) {
        StringBuilder buffer = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns a negative byte into 0–255 before formatting, e.g. (byte) -1 becomes
            // "ff" with no sign extension.
            buffer.append(String.format("%02x", b & 0xff));
        }
        return buffer.toString();
    }

    private static List<String> resolveComponents(Context context, LicenseType type) {
        // A failed paid check still falls through to the intent query, so a service registered for
        // PAID_LICENSE can also grant it.
        if (type == PAID_LICENSE && checkLicensed(context)) {
            return Collections.singletonList("com.alvatix.license");
        }
        return queryLicenseServices(context, type);
    }

    /**
     * Runs checkLicensed for PAID_LICENSE, which can block on the license checker and the package
     * manager, all on the caller's thread.
     */
    private void refreshLicenses() {
        Map<LicenseType, List<String>> licenseMap = new HashMap<>();
        for (LicenseType type : LicenseType.values()) {
            List<String> licenseComponent = resolveComponents(context, type);
            if (licenseComponent != null) {
                licenseMap.put(type, licenseComponent);
            }
        }
        notifyListeners(licenseMap);
    }

    private static boolean checkLicensed(Context context) {
        LicenseAppInfo appInfo = LicenseAppInfo.load(context);
        Log.d("titan", "resolveLicenseComponent() appInfo: " + appInfo);
        boolean isLicensed = false;
        // The license package counts only when its single signing certificate hashes to this fixed
        // value.
        if (appInfo != null && appInfo.packageInfo != null && TextUtils.equals(appInfo.signature, "7a51d76865591a0446b230b23feb8b02481e3398")) {
            // Without the licensing service, fall back to checking that Play Store installed the app
            if (appInfo.serviceInfo == null) {
                isLicensed = TextUtils.equals(appInfo.installer, "com.android.vending");
            } else {
                // A static path into the singleton, so a check can create the instance if it does
                // not exist yet.
                LicenseManager licenseManager = getInstance(context);
                licenseManager.licenseChecker.checkLicense();
                isLicensed = licenseManager.licenseChecker.isLicensed();
            }
        }
        Log.d("titan", "resolveLicenseComponent() isLicensed: " + isLicensed);
        return isLicensed;
    }

    private static List<String> queryLicenseServices(Context context, LicenseType type) {
        Intent intent = new Intent();
        intent.setAction("com.alvatix.action.view");
        intent.setData(Uri.parse("alvatix://name/" + type.name()));
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        // No matching service gives null, which leaves the type out of the map; matches that are
        // all unusable give an empty list, which hasLicense also treats as unlicensed.
        if (services != null && services.size() > 0) {
            List<String> packageNames = new ArrayList<>(services.size());
            for (ResolveInfo resolveInfo : services) {
                if (resolveInfo != null && resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.applicationInfo != null) {
                    packageNames.add(resolveInfo.serviceInfo.applicationInfo.packageName);
                }
            }
            return packageNames;
        }
        return null;
    }

    public void addCallback(LicenseCallback callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Rebuilds the map off the calling thread; listeners are still notified on the singleton's
     * handler.
     */
    public void refreshAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                refreshLicenses();
                return null;
            }
        }.execute();
    }

    /**
     * The first call holds the instance lock for the whole check, and notifyListeners takes the
     * same lock again, which Java's reentrant monitors allow.
     */
    public synchronized boolean hasLicense(LicenseType licenseType) {
        if (licenseMap == null) {
            refreshLicenses();
        }
        if (licenseMap == null) {
            return false;
        }
        List<String> list = licenseMap.get(licenseType);
        return list != null && list.size() > 0;
    }

    public interface LicenseCallback {
        void notifyChanged();
    }
}
