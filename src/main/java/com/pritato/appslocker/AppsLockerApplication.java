/*
 * On process start, copies a bundled asset into the app's files directory, sets its mode to 700
 * with chmod, and runs it through a non-root shell on a background thread, then starts
 * AppsLockerService. The asset is "daemon_new" from API 17 upward and "daemon" below that.
 */
package com.pritato.appslocker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pritato.common.commonutils.ShellCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppsLockerApplication extends Application {
	@Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 17) {
        	startDaemon("daemon_new");
        } else {
        	startDaemon("daemon");
        }
        
        // start service
        startService(new Intent(this, AppsLockerService.class));
    }
	
	private void startDaemon(final String fileName) {
		// The asset is run only if the copy and chmod finished without an exception. The thread
		// keeps the shell call off the main thread.
		if (AppsLockerApplication.copyFile2Dest(this, fileName)) {
			new Thread() {
                @Override
                public void run() {
                	String cmd = AppsLockerApplication.this.getFilesDir().getAbsolutePath()
							+ "/" + fileName;
                    ShellCommand.runShellCommandsUnderNonRoot(cmd);
                }
            }.start();
		}
	}
	
	private static boolean copyFile2Dest(Context context, String fileName) {
		boolean result = true;
		try {
			String outFileName = context.getFilesDir().getAbsolutePath()
					+ "/" + fileName;
			File file = new File(outFileName);

			// Any existing copy is deleted first, so each launch writes a fresh file.
			if (file.exists()) {
				file.delete();
			}

			// Open the bundled asset as the input stream
			InputStream myInput = context.getAssets().open(fileName);
			OutputStream myOutput = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns 0 or -1 at end of stream.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();
			
			String cmd = "chmod 700 " + outFileName;
			ShellCommand.runShellCommandsUnderNonRoot(cmd);
		} catch (Exception e) {
			// Any exception, such as a missing asset or a failed write, makes the result false,
			// and startDaemon then skips running the file.
			result = false;
		}
		return result;
	}
}
