/*
 * Static checks that gate features on the platform and the device: one compares the Android
 * release string, two scan the installed-package list for the package named by
 * SERVICE_PACKAGE_NAME, and one parses a dotted headset firmware version. None keeps state; each
 * call queries the system or its argument afresh, and the package scans walk the full list every
 * time.
 */
package com.lanvobex.jabrasupreme.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanvobex.lib.log.AppLog;

import java.util.List;

public class VersionChecker {
    public static final String CLASS_NAME = "VersionChecker";
    public static final String SERVICE_PACKAGE_NAME = "com.cylarex.jabraservice";
    public static final int FIRST_JS_VERSION = 13;

    /**
     * True only when the release string is exactly 2.2, ignoring case; a release such as 2.2.1
     * gives false.
     */
    public static final boolean isBluetoothSCOCrashable() {
        AppLog.msg(CLASS_NAME, "Version checker - version is "+ Build.VERSION.RELEASE);
        return Build.VERSION.RELEASE.equalsIgnoreCase("2.2");
    }

    /**
     * Matches package names case-insensitively and accepts a versionCode of FIRST_JS_VERSION or
     * more, so 12 gives false and 13 gives true.
     */
    public static boolean isJabraServiceVersionOk(Context _context) {
        PackageManager manager = _context.getPackageManager();
        List<PackageInfo> packs = manager.getInstalledPackages(0);
        boolean isInstalled = false;
        boolean isVersionOK = false;
        for (PackageInfo pack : packs) {
            if (pack.packageName.equalsIgnoreCase(SERVICE_PACKAGE_NAME)) {
                isInstalled = true;
                int version = pack.versionCode;
                if (version >= FIRST_JS_VERSION) {
                    isVersionOK = true;
                }
            }
        }
        // isVersionOK can only be set after a name match, so the isInstalled term never changes
        // the result.
        return isInstalled && isVersionOK;
    }

    public static boolean isJabraServiceInstalled(Context _context) {
        PackageManager manager = _context.getPackageManager();
        List<PackageInfo> packs = manager.getInstalledPackages(0);
        boolean isInstalled = false;
        for (PackageInfo pack : packs) {
            if (pack.packageName.equalsIgnoreCase(SERVICE_PACKAGE_NAME)) {
                isInstalled = true;
            }
        }
        return isInstalled;
    }

    /**
     * Expects exactly three dot-separated parts and parses only the first two; too old means major
     * below 1, or major 1 with minor below 28. So 0.9.4 and 1.27.0 give true, 1.28.0 and 2.0.0
     * give false, and 1.28 or 1.x.0 give false as unreadable input.
     */
    public static boolean isHeadsetVersionTooOld(String headsetVersion){
        boolean result = false;
        String[] headsetVersionElements = headsetVersion.split("\\.");
        if(headsetVersionElements.length != 3){
            AppLog.msg(CLASS_NAME, "ERROR checking version "+headsetVersion);
            return false;
        }
        try{
            int major = Integer.parseInt(headsetVersionElements[0]);
            int minor = Integer.parseInt(headsetVersionElements[1]);
            if(major < 1){
                result = true;
            } else if(major == 1 && minor < 28){
                result = true;
            }
        }catch (NumberFormatException nfe){
            AppLog.msg(CLASS_NAME, "ERROR checking version "+headsetVersion);
            return false;
        }

        return result;
    }
}
