/*
 * Resolves the launcher entry through the package manager, builds that class by reflection,
 * answers its storage request, then draws its decor view into a bitmap and writes it out, printing
 * where the file went and the textview2 text.
 */
package com.renrorex.trainzcontent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: opens the launcher's activity under Robolectric, as a user who allows storage, and saves its first screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The intent is limited to this package, and the first match is taken.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		// This answers the request made on start with request code 1000 and two granted results,
		// then idles so that what the answer posts is laid out and drawn.
		activity.onRequestPermissionsResult(1000, shadowOf(activity).getLastRequestedPermission().requestedPermissions, new int[] {0, 0});
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView().getRootView();
		// Native graphics mode makes draw() paint real pixels; the root view's laid-out size sets
		// the bitmap's size.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		File png = new File("target/akun.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(png.getAbsolutePath() + "\n" + ((TextView) activity.findViewById(R.id.textview2)).getText());
	}
}
