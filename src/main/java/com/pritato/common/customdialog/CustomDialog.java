package com.pritato.common.customdialog;

import android.app.AlertDialog;
import android.content.Context;

/*
 * The app's dialogs: a title or message and buttons that run their listener, if any,
 * and close the dialog.
 */
public class CustomDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
