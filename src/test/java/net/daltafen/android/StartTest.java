package net.daltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import net.daltafen.android.activities.DaltafenKarsilama;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsWelcomeWithApplicationInForce() {
		DaltafenKarsilama splash = Robolectric.buildActivity(DaltafenKarsilama.class).create().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof DaltafenKuranUygulamasi);
		ViewGroup content = splash.findViewById(android.R.id.content);
		assertEquals(splash.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
	}
}
