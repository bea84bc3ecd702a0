/*
 * Runs as a launcher harness, not an assertion test. It builds the launcher activity under
 * Robolectric with its services run by ServiceHost and advances the looper and the worker threads
 * in 50 ms steps. It then prints the visible texts and renders the decor view into a PNG.
 */
package com.evraro.qoriidrisalhasyimi;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start: launches the activity that the manifest names as launcher, as Android does,
 * with ServiceHost running its services, keeps the screen up for a few seconds (-Dstart.seconds),
 * prints the texts on it and saves a screenshot to target/screen.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceHost host = ServiceHost.forScreen(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the manifest's launcher entry, so the harness follows
		// whichever activity is declared there.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();

		// start.seconds is a system property in seconds and defaults to 5; -Dstart.seconds=2 runs
		// the loop for about 2000 ms of real time.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("start.seconds", 5);
		while (System.currentTimeMillis() < end) {
			// Each step moves the shadow clock forward 50 ms and sleeps 50 ms of real time, so
			// both timers and worker threads make progress.
			host.idleFor(50);
			Thread.sleep(50);
		}

		View screen = activity.getWindow().getDecorView();
		System.out.println("Screen of " + type.getSimpleName() + ":");
		printTexts(screen);
		// NATIVE graphics mode is what makes draw produce real pixels. The size is that of the
		// laid-out decor view, which must be non-zero or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist or
		// FileOutputStream fails.
		File file = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Hidden views are skipped with their whole subtree, since isShown also checks every
		// ancestor.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
