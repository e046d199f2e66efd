/*
 * Shows a catalog index loaded from the "fihrist_upp" table in a RecyclerView and opens
 * CatalogIndexSub for either a tapped entry or a text search. A tap sends the id range between
 * that entry and the next, and a search runs on a background thread that reports through the
 * handler. When the thread finishes, progressDone reads the matches it collected and either opens
 * CatalogIndexSub with them or shows a "no item found" message.
 */
package net.daltafen.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.EnvTextViewRecyclerViewAdapter;

import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvGenericThread;

public class CatalogIndex extends EnvGenericProgressDialogFragmentWithHandler
		implements EnvGenericTabGroupChild {

	/**
	 * displayedElements refers to the same list as elements, and a tapped position is mapped back
	 * to elements with indexOf.
	 */
	private ArrayList<CharSequence> elements, displayedElements;
	private ArrayList<Integer> ids;
	private SearchCatalogThread searchThread;
	private RecyclerView rv;
	private EnvTextViewRecyclerViewAdapter recyclerViewAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_recyclerview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Cursor c;
		EnvDataBaseHelper ndb = new EnvDataBaseHelper();
		c = ndb.query("fihrist_upp", new String[] { "metin", "_id" });
		elements = new ArrayList<>(11000);
		ids = new ArrayList<>(11000);
		if (c != null) {
			c.moveToFirst();
			do {
				elements.add(c.getString(0));
				ids.add(c.getInt(1));
			} while (c.moveToNext());
			// An extra end id is appended, so ids has one more entry than elements and row n
			// covers ids[n] to ids[n + 1]; the last row ends at the resource value.
			ids.add(getResources().getInteger(R.integer.last_catalog_index_id));
		} else {
			// With a null cursor the list shows one error row while ids stays empty, so tapping it
			// throws inside the click handler and reaches its catch.
			elements.add(getString(R.string.db_error));
		}
		ndb.close();
		rv = (RecyclerView) findViewById(R.id.oplist);
		rv.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(this.getContext());
		rv.setLayoutManager(llm);
		DividerItemDecoration didecoration = new DividerItemDecoration(ctx,
				DividerItemDecoration.VERTICAL);
		didecoration.setDrawable(ctx.getResources().getDrawable(R.drawable.divider));
		rv.addItemDecoration(didecoration);
		displayedElements = elements;
		recyclerViewAdapter = new EnvTextViewRecyclerViewAdapter(
				elements,
				R.layout.recycler_item,
				v -> {
					int i = rv.getChildLayoutPosition(v);
					try {
						i = elements.indexOf(displayedElements.get(i));
						Intent a = new Intent(ctx, CatalogIndexSub.class);
						int startId = ids.get(i);
						int endId = ids.get(i + 1);
						a.putExtra("startId", startId);
						a.putExtra("endId", endId);
						getTabGroupContainer().replaceContentView(CatalogIndexSub.class,
								a.getExtras());
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ctx, R.string.db_error, Toast.LENGTH_LONG)
								.show();
						((Activity) ctx).finish();
					}
				});
		rv.setAdapter(recyclerViewAdapter);
	}

	private void searchCatalog(String s) {
		// The Turkish locale maps "i" to the dotted capital "İ" rather than "I", to match the
		// upper-case text being searched.
		s = s.toUpperCase(new Locale("tr", "TR"));
		progressDialog = ProgressDialog.show(ctx, "",
				getResources().getString(R.string.loading), true);
		searchThread = new SearchCatalogThread(handler, s);
		searchThread.start();
	}

	@Override
	protected void progressDone() {
		if (searchThread.ids.size() > 0) {
			Intent a = new Intent(ctx, CatalogIndexSub.class);
			a.putExtra("catalogIndexSubElements", searchThread.ss);
			a.putExtra("catalogIndexSubAyetIds", searchThread.ids);
			getTabGroupContainer().replaceContentView(CatalogIndexSub.class, a.getExtras());
		} else {
			DialogAndListHelper.showInfo(ctx, getResources().getString(R.string.ok),
					getResources().getString(R.string.no_item_found));
		}
		searchThread = null;
	}

	private class SearchCatalogThread extends EnvGenericThread {

		private static final int QUERY_LIMIT = 500;

		private ArrayList<String> ids;

		private ArrayList<CharSequence> ss;

		/**
		 * Holds the upper-cased query, used in a LIKE substring match rather than as a regular
		 * expression.
		 */
		private String regEx = null;

		SearchCatalogThread(Handler h, String s) {
			super(h);
			this.regEx = s;
		}

		@Override
		public void run() {
			final Resources res = getResources();
			Cursor c;
			sendMessage(0, res.getString(R.string.search_start_message));
			EnvDataBaseHelper ndb = new EnvDataBaseHelper();
			String columns[] = new String[] { "metin", "ayetIDs" };
			ss = new ArrayList<>();
			ids = new ArrayList<>();
			sendMessage(1, res.getString(R.string.search_catalog_message));
			// Query in pages of QUERY_LIMIT rows up to the total ayet count
			for (int i = 0; i <= 6236; i += QUERY_LIMIT) {
				c = ndb.query("fihrist_all", columns,
						"isUpp = 0 AND metin IS NOT NULL AND metin != ? and metin LIKE ?",
						new String[] { "", "%" + regEx + "%" }, null, null,
						"_id ASC", i + "," + QUERY_LIMIT);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					do {
						// Both columns are trimmed, and ss and ids stay parallel, one entry per
						// matching row.
						ss.add(c.getString(0).trim());
						ids.add(c.getString(1).trim());
					} while (c.moveToNext());
				}
			}
			ndb.close();
			sendMessage(DEFAULT_COMPLETION_ARG1, res.getString(R.string.search_done));
		}
	}

	@Override
	public void actionSearch(String query, boolean isText) {
		// An empty query starts no search.
		if (!query.equals("")) {
			searchCatalog(query);
		}
	}

	@Override
	public void activityOnScreen() {
	}

	@Override
	public void inputToActivity(String input, boolean isNext) {
	}

	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void fontChange() {
		// Posted to the main looper so the adapter is notified on the UI thread, whatever thread
		// calls fontChange.
		new Handler(Looper.getMainLooper()).post(() -> recyclerViewAdapter.notifyDataSetChanged());
	}
}
