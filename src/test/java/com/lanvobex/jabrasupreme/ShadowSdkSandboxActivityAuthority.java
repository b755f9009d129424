package com.lanvobex.jabrasupreme;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalActivityManager asks this on SDK 35, and Robolectric's null system context makes it throw;
 * no activity here is a sandbox activity.
 */
@Implements(SdkSandboxActivityAuthority.class)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // This returns false for every intent, so LocalActivityManager starts embedded activities
        // as ordinary ones.
        return false;
    }
}
