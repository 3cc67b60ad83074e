/*
 * Row that shows the current location in a location list. bindCurrentLocation stores the location,
 * or null, as the row tag and switches between a searching state (label, progress bar only with
 * permission) and a result state (location text, checkmark when selected). A tap reads the tag
 * back: with a location it reports a selection to the select listener, and without one it calls
 * the find listener instead. Callers must use the three-argument bind, because the inherited
 * two-argument one throws.
 */
package com.mivevex.android.shared.location.view;

import com.mivevex.artistapp.R;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.location.Location2;
import com.mivevex.shared.util.BCLog;


public class CurrentLocationHolder extends LocationViewHolder implements View.OnClickListener {
	@BindView(R.id.location_label)
	TextView mLabel;

	@BindView(R.id.location_value)
	TextView mValue;

	@BindView(R.id.location_checkmark)
	ImageView mCheckmark;

	@BindView(R.id.location_spinny)
	ProgressBar mSpinny;

	public final static int VIEW_TYPE = R.layout.current_location_item;

	public interface FindLocationListener {
		void onFindLocationTapped();
	}

	private final FindLocationListener findLocationListener;

	public CurrentLocationHolder(View rootView, LocationSelectListener listener, FindLocationListener findListener) {
		super(rootView, listener);

		this.findLocationListener = findListener;

		// Must run before any bind call, because the four view fields stay null until ButterKnife
		// fills them.
		ButterKnife.bind(this, rootView);
		rootView.setOnClickListener(this);
	}

	@Override
	public void bindLocation(Location2 location, boolean selected) {
		throw new AssertionError("call 3-arg version instead");
	}

	public void bindCurrentLocation(Location2 location, boolean selected, boolean hasPermission) {
		BCLog.UI.debug("bind current location holder with location:", location, "selected", selected, "hasPermission", hasPermission);

		// onClick decides what a tap means from this tag alone, so it is set even when location is
		// null.
		itemView.setTag(location);

		if (location == null) {
			// With no location the progress bar shows only while permission is held; without
			// permission the label carries an icon instead.
			mSpinny.setVisibility(hasPermission ? View.VISIBLE : View.GONE);
			mLabel.setVisibility(View.VISIBLE);
			Drawable icon = itemView.getResources().getDrawable(R.drawable.location_label_icon);
			mLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(hasPermission ? null : icon, null, null, null);

			mValue.setVisibility(View.GONE);
			mCheckmark.setVisibility(View.GONE);
		} else {
			mSpinny.setVisibility(View.GONE);
			mLabel.setVisibility(View.GONE);
			mValue.setVisibility(View.VISIBLE);
			mValue.setText(location.toString());
			mCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Location2 location = (Location2) itemView.getTag();

		if (location != null) {
			BCLog.UI.debug("current location tapped");
			this.listener.onLocationSelected(location);
		} else {
			BCLog.UI.debug("find current tapped");
			this.findLocationListener.onFindLocationTapped();
		}
	}
}
