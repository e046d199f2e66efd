package net.daltafen.android;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here, and prints what the main screen shows.
 * Run it with the README's start command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		StubServer.start();
		AnaTabEkrani main = AppHost.start().get();
		StringBuilder out = new StringBuilder("\n== ");
		TextView title = main.findViewById(R.id.mainTitleTextView);
		TextView search = main.findViewById(R.id.mainSearchView);
		out.append(main.getString(R.string.app_name)).append(" | ").append(title.getText())
				.append(" [").append(search.getHint()).append("]\n-- open tab\n");
		append(out, ((ListView) main.findViewById(R.id.oplist)).getAdapter());
		out.append("-- left drawer\n");
		append(out, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter());
		System.out.println(out);
	}

	private static void append(StringBuilder out, ListAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			out.append(adapter.getItem(i)).append('\n');
		}
	}
}
