package me.zenvolix.and;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.daltafen.android.DaltafenKuranUygulamasi;

/**
 * Shows each CharSequence in one TextView row; the layout resource's root must be a TextView.
 */
public class EnvTextViewRecyclerViewAdapter
		extends RecyclerView.Adapter<EnvTextViewRecyclerViewAdapter.TextViewHolder> {
	private ArrayList<CharSequence> dataset;
	@LayoutRes private int layoutResourceId;
	private View.OnClickListener listener;


	// Provide a suitable constructor (depends on the kind of dataset)
	public EnvTextViewRecyclerViewAdapter(ArrayList<CharSequence> dataset, @LayoutRes int layoutResourceId, View.OnClickListener listener) {
		// The list is stored as passed, so later changes show only after a notify call.
		this.dataset = dataset;
		this.layoutResourceId = layoutResourceId;
		this.listener = listener;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v =  LayoutInflater.from(parent.getContext())
				.inflate(layoutResourceId, parent, false);
		// Fails unless the inflated root is a TextView.
		TextView rv = (TextView) v;
		// One listener serves all rows; the view id, set to the position on bind, tells them
		// apart.
		rv.setOnClickListener(listener);
		return new TextViewHolder(rv);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(TextViewHolder holder, final int position) {

		holder.textView.setText(dataset.get(position));

		// Reset on every bind because a recycled view moves to a new position.
		holder.textView.setId(position);
		// Read on every bind so a changed font preference reaches rows as they are rebound.
		holder.textView.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		return dataset.size();
	}

	static class TextViewHolder extends RecyclerView.ViewHolder {
		TextView textView;
		TextViewHolder(TextView textView) {
			super(textView);
			this.textView = textView;
		}
	}
}
