/*
 * Placeholder row for the location list: it binds nothing and sets no click handling, and its
 * layout resource id doubles as its view type.
 */
package com.mivevex.android.shared.location.view;

import com.mivevex.artistapp.R;
import android.view.View;

import com.mivevex.android.shared.location.Location2;


public class BlankLocationHolder extends LocationViewHolder {

	public BlankLocationHolder(View v, LocationSelectListener listener) {
		super(v, listener);
	}

	@Override
	public void bindLocation(Location2 location, boolean selected) {
		// (nothing to do here)
	}

	public final static int VIEW_TYPE = R.layout.blank_location_item;
}
