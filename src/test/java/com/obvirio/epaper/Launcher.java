package com.obvirio.epaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host that loads the app here. This starts the stand-in server
 * (unless -Dlaunch.noserver=true), points the proxy setting at it, creates the launcher activity
 * of the manifest, follows the activities it starts, prints the screen reached and writes
 * target/screenshot.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// the native graphics are loaded on this thread, before a picture is decoded on another
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawing, compressing, decoding and copying once here loads each native path on the test
		// thread. The same bitmap is reused at the end for the screenshot.
		new Canvas(bitmap).drawColor(0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.getByteCount()));
		StubServer server = null;
		if (!Boolean.getBoolean("launch.noserver")) {
			server = StubServer.startAndPoint(StubServer.defaultData(), Files.createTempDirectory("store").toFile());
			System.out.println("stand-in server on 127.0.0.1:" + server.port());
		} else {
			// No server is started in this branch, so requests sent through this proxy port find
			// nothing listening in this run.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "9");
		}
		Host.init();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		// The component of each intent names the activity class to build. When a screen starts
		// nothing within 15 s, the loop ends and that screen stays in activity.
		while (intent != null) {
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			System.out.println("started " + activity.getClass().getName());
			intent = null;
			for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && intent == null;) {
				shadowOf(Looper.getMainLooper()).idle();
				// Only starts made by this activity are read. The 100 ms sleep lets its background
				// tasks post to the looper between idles.
				intent = shadowOf(activity).getNextStartedActivity();
				Thread.sleep(100);
			}
		}
		System.out.println("screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		View shown = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A showing dialog covers the activity, so the dialog is the one printed and drawn.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog:");
			shown = dialog.getWindow().getDecorView();
			print(shown);
		}
		new File("target").mkdirs();
		// The exact 480×800 specs match the bitmap, so the layout fills the whole picture.
		shown.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		shown.layout(0, 0, 480, 800);
		shown.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screenshot.png");
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Walks the tree depth-first and skips any view that isn't shown, together with its children.
	 * It prints each TextView with non-empty text, Buttons included since they extend TextView,
	 * indented by two spaces.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
