/*
 * Builds the app's share intent and its about, feedback and rate dialogs, all tied to the store
 * details link made from the package name. Each dialog factory returns an unshown dialog, so the
 * caller decides when to show it. The rate dialog's positive button also turns off the review
 * prompt in CommonSettings before opening the store page.
 */
package com.pritato.common.commonutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;

import com.pritato.appslocker.CommonSettings;
import com.pritato.appslocker.R;
import com.pritato.common.customdialog.CustomDialog;

public class CommonUtilities {

    private static String marketUrl(Activity activity) {
        return "market://details?id=" + activity.getPackageName();
    }

    public static void doShare(Activity activity, int appNameId) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(appNameId) + " " + marketUrl(activity));
        // The chooser asks the user to pick the target app each time instead of using a default.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
    }

    public static Dialog createAboutDialog(Activity activity, int appNameId, String adUnitId) {
        // adUnitId is unused: the ad banner it was for is not part of this build.
        String version = "";
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return new CustomDialog.Builder(activity)
                .setTitle(appNameId)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(R.string.common_dialog_ok, null)
                .create();
    }

    public static Dialog createFeedbackDialog(final int appNameId, final Activity activity) {
        // The field is created here but read only when Send is pressed, so it must be final for
        // the listener to capture it.
        final EditText text = new EditText(activity);
        text.setHint(R.string.feedback_hint);
        return new CustomDialog.Builder(activity)
                .setTitle(R.string.feedback_title)
                .setView(text)
                .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A bare mailto: URI carries no recipient, so the user fills in the
                        // address in the mail app.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(appNameId));
                        intent.putExtra(Intent.EXTRA_TEXT, text.getText().toString());
                        activity.startActivity(intent);
                    }
                })
                .create();
    }

    public static Dialog createRatePromptDialog(final Activity activity) {
        return new CustomDialog.Builder(activity)
                .setMessage(R.string.rate_prompt)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Turned off before leaving for the store, so LoginActivity stops counting
                        // unlocks toward the prompt.
                        CommonSettings.setPromptReview(activity, false);
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl(activity))));
                    }
                })
                .setNegativeButton(R.string.rate_later, null)
                .create();
    }
}
