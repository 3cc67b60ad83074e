/*
 * Plain selectable row: binding stores the location, or null, as the row tag, shows its name or a
 * "none" string, and marks the selected state; a tap hands the tagged value, which may be null, to
 * the select listener.
 */
package com.mivevex.android.shared.location.view;

import com.mivevex.artistapp.R;
import android.view.View;
import android.widget.TextView;

import com.mivevex.android.shared.location.Location2;


public class LocationItemHolder extends LocationViewHolder implements View.OnClickListener {

	public LocationItemHolder(View rootView, LocationSelectListener listener) {
		super(rootView, listener);

		rootView.setOnClickListener(this);
	}

	@Override
	public void bindLocation(Location2 location, boolean selected) {
		itemView.setTag(location);

		TextView labelText = itemView.findViewById(R.id.location_text);

		if (location == null) {
			labelText.setText(R.string.location_none);
		} else {
			labelText.setText(location.toString());
		}

		labelText.setSelected(selected);
		itemView.findViewById(R.id.location_checkmark).setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// v is the row view, the only view given this listener, so its tag is the location last
		// bound.
		Location2 location = (Location2) v.getTag();
		this.listener.onLocationSelected(location);
	}

	public final static int VIEW_TYPE = R.layout.location_item;
}
