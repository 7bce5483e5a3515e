package com.pritato.appslocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for the device. It creates AppsLockerApplication; this class does the
 * rest of the host's part (runs the service that the application started, launches MainActivity as the
 * launcher does, then the screen that it hands on to), writes a PNG of the screen on top and prints its path.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<AppsLockerService> service = Robolectric.buildService(AppsLockerService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		Activity top = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent next = shadowOf(top).getNextStartedActivity();
		if (next != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(cls, next).setup().get();
		}

		View view = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(top.getClass().getSimpleName() + " shown: " + png);
		service.destroy();
	}
}
