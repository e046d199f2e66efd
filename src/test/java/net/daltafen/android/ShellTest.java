package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DisplaySureList;
import net.daltafen.android.services.HatIndirmeServisi;
import net.daltafen.android.services.HatimIndirmeServisi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Test
	public void leftDrawerOpensEveryTabAndExitFinishes() {
		AnaTabEkrani main = AppHost.start().get();
		idle(700);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		ListView left = main.findViewById(R.id.left_drawer);
		assertTrue("opens by itself", drawer.isDrawerOpen(left));
		String[] classes = main.getResources().getStringArray(R.array.tab_starting_classes);
		for (int i = classes.length - 1; i >= 0; i--) {
			click(left, i);
			assertEquals(classes[i], top(main).getClass().getName());
		}
		click(left, classes.length);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertEquals(HatIndirmeServisi.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(HatimIndirmeServisi.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}
