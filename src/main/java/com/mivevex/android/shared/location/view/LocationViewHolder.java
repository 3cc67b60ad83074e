/*
 * Base for location list rows: it keeps the selection listener that subclasses call on a tap and
 * requires each subclass to render a location together with its selected state.
 */
package com.mivevex.android.shared.location.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.location.Location2;

public abstract class LocationViewHolder extends RecyclerView.ViewHolder {
	public interface LocationSelectListener {
		void onLocationSelected(Location2 location);
	}

	protected final LocationSelectListener listener;

	public LocationViewHolder(View rootView, LocationSelectListener listener) {
		super(rootView);

		this.listener = listener;
	}

	public abstract void bindLocation(Location2 location, boolean selected);
}
