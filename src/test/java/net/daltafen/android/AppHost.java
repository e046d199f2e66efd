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
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DaltafenKarsilama;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
		shown = null;
		// Frames come only as host time passes (idle below), as a device's display gives them;
		// otherwise an animation that goes on by design would keep the looper busy for ever.
		ShadowChoreographer.setPaused(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	public static ActivityController<AnaTabEkrani> start() {
		prepare();
		ActivityController<DaltafenKarsilama> splash = Robolectric.buildActivity(DaltafenKarsilama.class).setup();
		Intent next = null;
		for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
			idle(50);
			next = shadowOf(splash.get()).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("the launcher started nothing");
		}
		ActivityController<AnaTabEkrani> main = Robolectric.buildActivity(AnaTabEkrani.class, next).setup();
		shown = main.get();
		// The tabs fill in once the window is attached, at the first frame.
		waitFor(() -> main.get().findViewById(R.id.oplist) != null);
		return main;
	}

	/** Starts the app and opens tab i from the left drawer, as a user does once it has opened. */
	public static AnaTabEkrani openTab(int i, Class<?> screen) {
		AnaTabEkrani main = start().get();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		waitFor(() -> drawer.isDrawerOpen(Gravity.LEFT));
		click(main.findViewById(R.id.left_drawer), i);
		waitFor(() -> screen.isInstance(top(main)) && top(main).getView() != null && !drawer.isDrawerVisible(Gravity.LEFT));
		return main;
	}

	/** The screen on top of the current tab, or null while it is being made. */
	public static Fragment top(FragmentActivity main) {
		FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
		Fragment container = main.getSupportFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
		List<Fragment> screens = container == null ? null : container.getChildFragmentManager().getFragments();
		return screens == null || screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/** Taps row i of a list, as a user does, and lets what it starts run. */
	public static void click(AdapterView<?> list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, (ViewGroup) list), i, list.getAdapter().getItemId(i));
		idle(400);
	}

	/** Long-presses row i of a list and picks item of the menu it opens. */
	public static void longPressRow(AdapterView<?> list, int i, int item) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
		idle(100);
	}

	/** Presses a button of the dialog on top. */
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(100);
	}

	/** The message of the dialog on top. */
	public static String dialogMessage() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Idles until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited in vain" + (shown instanceof AnaTabEkrani ? " on " + top((FragmentActivity) shown) : ""));
			}
			idle(20);
		}
	}

	/**
	 * Lets real and host time pass together: background threads run, and the main looper runs
	 * what comes due, a display frame at a time.
	 */
	public static void idle(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			looper.idleFor(Duration.ofMillis(16));
			// Draws the frame, as a device's screen does: views that animate through
			// computeScroll (drawers, drag helpers) go on only while they are drawn.
			if (shown != null) {
				shown.getWindow().getDecorView().draw(new Canvas());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		looper.idle();
	}
}
