/*
 * Shows a dialog that lists the readable names of the refused permissions and hands the user's
 * answer back to the permission requester. The positive button continues the request through
 * executor.execute(), and the negative one ends it through executor.cancel().
 */
package com.q1.sdk.internal.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.q1.sdk.internal.ResourceIds;
import com.q1.sdk.permission.PermissionRequester;
import com.q1.sdk.permission.PermissionUtils;

import java.util.List;

/**
 * Explains, before asking again, why the game needs the permissions the user turned down.
 */
public class PermissionRationale implements PermissionRequester.Rationale {

    @Override
    public void showRationale(Context context, List<String> permissions, final PermissionRequester.RequestExecutor executor) {
        List<String> names = PermissionUtils.getPermissionNames(context, permissions);
        // The hint resource is formatted with one argument: the permission names joined one per
        // line.
        String message = context.getString(ResourceIds.stringOf("q1_permission_rationale_hint"), TextUtils.join("\n", names));
        // setCancelable(false) stops back presses and outside taps from dismissing the dialog,
        // which leaves the two buttons as the way to answer.
        new AlertDialog.Builder(context).setCancelable(false)
                .setTitle(ResourceIds.stringOf("q1_permission_rationale_title"))
                .setMessage(message)
                .setPositiveButton(ResourceIds.stringOf("q1_permission_rationale_resume"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.execute();
                    }
                })
                .setNegativeButton(ResourceIds.stringOf("q1_permission_rationale_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executor.cancel();
                    }
                })
                .show();
    }
}
