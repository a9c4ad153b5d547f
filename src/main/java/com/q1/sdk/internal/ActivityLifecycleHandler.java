/*
 * Reacts to activity lifecycle events only when the activity's class matches SdkInternal's current
 * activity. A pause sets a flag, sends a pause report and zeroes SdkInternal's shared app and game
 * online-time counters; a resume after any earlier pause sends a resume report and zeroes them
 * again. Destruction closes SDK windows, disposes the Google Pay helper, shuts down the SDK
 * scheduler and sends a destroy report, in that order.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.q1.sdk.internal.report.ReportSender;
import com.q1.sdk.pay.GooglePayHelper;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Set on the first matched pause and never cleared, so only resumes that follow some earlier
     * pause send a report; the first resume does not.
     */
    private boolean paused;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isCurrentActivity(activity)) {
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isCurrentActivity(activity)) {
            if (paused) {
                ReportSender.reportOnResume();
                SdkInternal.appOnlineTime = 0;
                SdkInternal.gameOnlineTime = 0;
            }

            SdkLog.logInfo("LifecycleCallback onActivityResumed");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isCurrentActivity(activity)) {
            paused = true;
            ReportSender.reportOnPause();
            SdkInternal.appOnlineTime = 0;
            SdkInternal.gameOnlineTime = 0;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isCurrentActivity(activity)) {
            SdkInternal.getInstance().dismissWindows();
            GooglePayHelper.getInstance().dispose();
            SdkLog.logInfo("LifecycleCallback onActivityDestroyed");
            SdkInternal.getInstance().getScheduler().shutdown();
            ReportSender.reportOnDestroy();
        }
    }

    /**
     * Matches by class, not by instance, so a recreated activity of the same class still counts;
     * with no current activity in SdkInternal nothing matches.
     */
    private boolean isCurrentActivity(Activity activity) {
        Activity currentActivity = SdkInternal.getInstance().getActivity();
        if (currentActivity != null) {
            return activity.getClass().equals(currentActivity.getClass());
        } else {
            return false;
        }
    }

}
