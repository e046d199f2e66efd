package net.daltafen.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DaltafenKarsilama;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does the host's part of a start: grants the storage permission, gives external storage free
 * space, builds the launcher, lets its threads run while the main looper is idled, and builds
 * the activity that the launcher starts.
 */
public final class AppHost {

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
		shadowOf(Looper.getMainLooper()).idle();
		return main;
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
		}
	}
}
