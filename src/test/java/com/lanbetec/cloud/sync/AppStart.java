/*
 * Runs the app under Robolectric as a one-off program. Phone seeds the fake phone, and
 * MainActivity is driven through its full start. The visible rows of the folder list are printed
 * as text before the window is drawn to a PNG, and Phone.tearDown ends the run.
 */
package com.lanbetec.cloud.sync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetec.drive.sync.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test): sets the phone up with the photos given as -Dphotos=DIR, launches
 * MainActivity as the launcher would, prints the main screen's rows and saves a screenshot to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		String photos = System.getProperty("photos");
		// An unset or empty -Dphotos passes null to Phone.setUp.
		Phone.setUp(photos == null || photos.isEmpty() ? null : new File(photos));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.gallery_folders);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("row " + i + ": " + describe(list.getChildAt(i)));
		}
		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The bitmap starts white, so areas the views leave undrawn are not transparent in the
		// PNG.
		screen.eraseColor(Color.WHITE);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
		Phone.tearDown();
	}

	private static String describe(View view) {
		// CheckBox is tested before TextView because a CheckBox is also a TextView. A checked box
		// beside a label prints as "[x] Camera ".
		if (view instanceof CheckBox) {
			return "[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] ";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder text = new StringBuilder();
		// Other views are walked recursively; a view that is not a ViewGroup yields the empty
		// string.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(describe(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}
}
