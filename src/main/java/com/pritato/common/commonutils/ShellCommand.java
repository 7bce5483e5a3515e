package com.pritato.common.commonutils;

import android.util.Log;

public class ShellCommand {
	// Runs cmd in sh as the app's own user and waits for its end.
	public static void runShellCommandsUnderNonRoot(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
			process.waitFor();
		} catch (Exception e) {
			Log.d("ShellCommand", "failed: " + cmd + " " + e);
		}
	}
}
