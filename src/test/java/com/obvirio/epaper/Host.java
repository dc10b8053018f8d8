/*
 * Supplies what the app would get from a device under Robolectric, plus the waits that the tests
 * and the launcher share. init must run before any activity is built. It waits for leftover
 * AsyncTask work to drain, grants phone-state access with a device id, lets bindService reach the
 * app's own services, copies each activity's parent into its shadow, and wraps the sdk-sandbox
 * flags so one of them reads false. await is the bounded main-looper poll that started and
 * awaitDialog are built on.
 */
package com.obvirio.epaper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part that Robolectric leaves out, shared by the launcher and the tests. */
public class Host {

	/**
	 * Tab hosts (ActivityGroup) start their children through ActivityThread, which on this platform
	 * asks the package manager about an SDK sandbox that Robolectric doesn't have: the flag that
	 * turns that question on is turned off. The children that they start get their parent (the
	 * platform sets it; Robolectric's getParent reads its own field).
	 */
	public static void init() {
		// background work that an earlier test's screens left (e.g. the main screen's 10 s version
		// check wait) ends first: AsyncTask runs one task at a time in this JVM
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The pool counts as idle only after 5 checks in a row, 50 ms apart, find no active and no
		// queued task, so it must stay quiet for at least 250 ms. Any busy check resets the count
		// to 0. After 30 s the loop gives up and init goes on anyway.
		for (long end = System.currentTimeMillis() + 30000, idle = 0; idle < 5 && System.currentTimeMillis() < end;) {
			idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// a device has an id (the telephony service's), which the app may read
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
		// bindService reaches the app's own service (DownloadService's binders), as on a device
		System.setProperty("robolectric.bindRealServices", "true");
		// onActivityPreCreated runs before onCreate, so the parent is already in the shadow when
		// the child's own code first asks for it. Each call to init registers one more callback.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity activity, Bundle state) {
				Activity parent = ReflectionHelpers.getField(activity, "mParent");
				if (parent != null) shadowOf(activity).setParent(parent);
			}
			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		// The real flags object is read before the field is replaced. The proxy forwards every
		// method to it except sandboxActivitySdkBasedContext, which answers FALSE. If init is
		// called again in the same class loader, real is the earlier proxy, so the wrappers chain
		// but still give the same answers.
		final FeatureFlags real = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
				FeatureFlags.class.getClassLoader(), new Class<?>[] { FeatureFlags.class },
				(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
						? Boolean.FALSE : method.invoke(real, args)));
	}

	/** A copy of the stand-in server's data folder in dir, for a test that adds to it while the server runs. */
	public static File dataCopy(File dir) throws IOException {
		Path from = StubServer.defaultData().toPath();
		// Files.walk visits a folder before its contents, so each directory is created in dir
		// before files are copied into it. relativize keeps the subfolder layout.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		return dir;
	}

	/** Idles the main looper until the condition holds or 15 s passed. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		// The condition is checked right after each idle, so a result that the idle posts is seen
		// at once. The 50 ms sleep gives background threads time to post more. The loop runs at
		// least once.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/** The next started activity of that class (others started before it are passed over). */
	public static Intent started(Class<?> type) throws InterruptedException {
		Intent[] found = new Intent[1];
		assertTrue("not started: " + type, await(() -> {
			// Every queued start is drained, not just the first, so starts of other classes are
			// used up and lost to later calls. If several starts match, the last one wins.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found[0] = i;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/** The showing alert dialog with that title. */
	public static AlertDialog awaitDialog(String title) throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("no dialog " + title, await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a missing title into the text "null" instead of throwing.
				// If several dialogs match, the last one shown wins.
				if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}
}
