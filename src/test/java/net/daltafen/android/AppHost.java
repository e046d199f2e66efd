package net.daltafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DaltafenKarsilama;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part of a start: grants the storage permission, gives external storage free
 * space, builds the launcher, lets its threads run while the main looper is idled, and builds
 * the activity that the launcher starts.
 */
public final class AppHost {

	/** The activity whose window the host draws while time passes. */
	public static Activity shown;

	private AppHost() {
	}

	public static void prepare() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	public static ActivityController<AnaTabEkrani> start() {
		prepare();
		ActivityController<DaltafenKarsilama> splash = Robolectric.buildActivity(DaltafenKarsilama.class).setup();
		Intent next = null;
		for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
			pause(50);
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the launcher started nothing");
		}
		ActivityController<AnaTabEkrani> main = Robolectric.buildActivity(AnaTabEkrani.class, next).setup();
		shown = main.get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The screen on top of the current tab. */
	public static Fragment top(FragmentActivity main) {
		FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
		Fragment container = main.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
		List<Fragment> screens = container.getChildFragmentManager().getFragments();
		return screens.get(screens.size() - 1);
	}

	/** Taps row i of a list, as a user does, and lets what it starts run. */
	public static void click(AdapterView<?> list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, (ViewGroup) list), i, list.getAdapter().getItemId(i));
		idle(400);
	}

	/** Presses a button of the dialog on top. */
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(100);
	}

	/** Waits in real time while the main looper runs what comes due. */
	public static void pause(long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real and posted time pass: background threads and delayed messages both run. */
	public static void idle(long millis) {
		for (long waited = 0; waited < millis; waited += 50) {
			pause(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			// Draws a frame, as a device's screen does: views that animate through computeScroll
			// (drawers, drag helpers) go on only while they are drawn.
			if (shown != null) {
				shown.getWindow().getDecorView().draw(new Canvas());
			}
		}
	}
}
