/*
 * Hosts the rate prompt built by CommonUtilities in an activity of its own, so it can be shown
 * from any context. showDialogNewTask starts the activity in a new task, onCreate builds and shows
 * the dialog, and dismissing the dialog finishes the activity.
 */
package com.pritato.appslocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pritato.common.commonutils.CommonUtilities;

/*
 * Shows the rate prompt over whatever is on screen and goes away with it.
 */
public class CommonDialogActivity extends Activity {

    public static void showDialogNewTask(Context context) {
        Intent intent = new Intent(context, CommonDialogActivity.class);
        // NEW_TASK is required when the context is not an activity; with it the prompt has a task
        // of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = CommonUtilities.createRatePromptDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
