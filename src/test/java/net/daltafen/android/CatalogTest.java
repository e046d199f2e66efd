/*
 * Robolectric tests of the topic catalogue, opened from the left drawer. Tapping rows walks from
 * topics to sub-topics, then to the ayets of one sub-topic, then into its reading page. A search
 * typed in the main bar either lists the matching sub-topics or shows a dialog saying nothing was
 * found. The expected row texts and counts are fixed strings that must match the data the app
 * starts with.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static net.daltafen.android.ReadingTest.page;
import static net.daltafen.android.ReadingTest.viewWithTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.CatalogIndex;
import net.daltafen.android.activities.CatalogIndexSub;
import net.daltafen.android.activities.SearchResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	/**
	 * Opens drawer row 6 and then waits until the list has laid out rows, because the topics
	 * appear some time after the screen does.
	 */
	private static AnaTabEkrani openCatalog() {
		AnaTabEkrani main = AppHost.openTab(6, CatalogIndex.class);
		waitFor(() -> rows(main).size() > 0);
		return main;
	}

	/**
	 * Reads only the children the RecyclerView has laid out, not its adapter, so the result is
	 * what is on screen. A missing list gives an empty result instead of throwing.
	 */
	private static List<String> rows(AnaTabEkrani main) {
		List<String> rows = new ArrayList<>();
		RecyclerView list = main.findViewById(R.id.oplist);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	private static void tap(AnaTabEkrani main, int i) {
		((RecyclerView) main.findViewById(R.id.oplist)).getChildAt(i).performClick();
	}

	@Test
	public void topicsSubTopicsAndTheirAyetsOpenInTurn() {
		AnaTabEkrani main = openCatalog();
		assertEquals(java.util.Arrays.asList("İMAN", "İBADET", "AHLAK"), rows(main));
		tap(main, 0);
		// Waits for the screen type and the row count together, because the sub-topic screen can
		// be on top before its list is filled.
		waitFor(() -> top(main) instanceof CatalogIndexSub && rows(main).size() == 2);
		assertTrue(rows(main).get(0), rows(main).get(0).startsWith("BİLGİ VE IŞIK"));
		tap(main, 0);
		waitFor(() -> top(main) instanceof SearchResults);
		ListView ayets = main.findViewById(R.id.oplist);
		assertEquals(5, ayets.getAdapter().getCount());
		SearchTest.openResult(main, 0);
		assertNotNull(viewWithTag(page(main), "2.5"));
	}

	@Test
	public void searchFindsSubTopicsOrSaysNone() {
		AnaTabEkrani main = openCatalog();
		EditText bar = main.findViewById(R.id.mainSearchView);
		bar.setText("doğru");
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> top(main) instanceof CatalogIndexSub && rows(main).size() == 2);
		assertTrue(rows(main).get(0), rows(main).get(0).startsWith("DOĞRU YOL"));
		assertTrue(rows(main).get(1), rows(main).get(1).startsWith("DOĞRULUK"));

		// Goes back to the topic screen so the second search starts from the same place as the
		// first.
		main.onBackPressed();
		waitFor(() -> top(main) instanceof CatalogIndex);
		bar.setText("xyz");
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A search with no match is reported through an alert dialog that carries the no-item
		// message, not through an empty list.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.no_item_found).equals(AppHost.dialogMessage()));
	}
}
