/*
 * Connects the inflated filter layout to RecipientFilterDialogFragment: the constructor looks up
 * each view, stores it in the target's fields and attaches click listeners that forward to the
 * target's handlers. For every clickable view it also keeps its own reference, because unbind
 * needs it to remove the listener after the target's fields are cleared. The expected order of
 * calls is the constructor once, then unbind once; a second unbind throws.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class RecipientFilterDialogFragment_ViewBinding implements Unbinder {
	/**
	 * Cleared by unbind; a null value marks the bindings as already released.
	 */
	private RecipientFilterDialogFragment target;

	/**
	 * Held only so unbind can detach the listeners; each one points to the same view as the
	 * matching target field.
	 */
	private View viewTypeAllFans;
	private View viewTypeFollowersOnly;
	private View viewTypeSubscribersOnly;
	private View viewLocationProUpsell;
	private View viewLocationAny;
	private View viewLocationRadius;
	private View viewLocationCenter;
	private View viewSpendingProUpsell;

	public RecipientFilterDialogFragment_ViewBinding(final RecipientFilterDialogFragment target, View source) {
		this.target = target;

		View view;
		// findRequiredViewAsType throws when the id is missing from the layout or has the wrong
		// type, and the quoted text names the field in that error.
		target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
		target.mRecipientCount = Utils.findRequiredViewAsType(source, R.id.recipient_count, "field 'mRecipientCount'", TextView.class);
		target.mRecipientUpdating = Utils.findRequiredView(source, R.id.recipient_updating, "field 'mRecipientUpdating'");
		target.mTypeHeading = Utils.findRequiredViewAsType(source, R.id.type_heading, "field 'mTypeHeading'", TextView.class);
		view = Utils.findRequiredView(source, R.id.type_all_fans, "field 'mTypeAllFans' and method 'onAllFansClick'");
		target.mTypeAllFans = view;
		viewTypeAllFans = view;
		// DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so a
		// double tap doesn't run the handler twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onAllFansClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.type_followers_only, "field 'mTypeFollowersOnly' and method 'onFollowersOnlyClick'");
		target.mTypeFollowersOnly = view;
		viewTypeFollowersOnly = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onFollowersOnlyClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.type_subscribers_only, "field 'mTypeSubscribersOnly' and method 'onSubscribersOnlyClick'");
		target.mTypeSubscribersOnly = view;
		viewTypeSubscribersOnly = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onSubscribersOnlyClick();
			}
		});
		// This row and the spending upsell row both call showProUpsellDialog.
		view = Utils.findRequiredView(source, R.id.location_pro_upsell, "field 'mLocationProUpsell' and method 'showProUpsellDialog'");
		target.mLocationProUpsell = view;
		viewLocationProUpsell = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.showProUpsellDialog();
			}
		});
		// This row and the location center row both open the location search through
		// onLocationClick.
		view = Utils.findRequiredView(source, R.id.location_any, "field 'mLocationAny' and method 'onLocationClick'");
		target.mLocationAny = view;
		viewLocationAny = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onLocationClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.location_radius, "field 'mLocationRadius' and method 'onLocationRadiusClick'");
		target.mLocationRadius = view;
		viewLocationRadius = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onLocationRadiusClick();
			}
		});
		target.mLocationRadiusText = Utils.findRequiredViewAsType(source, R.id.location_radius_text, "field 'mLocationRadiusText'", TextView.class);
		target.mLocationRadiusSuffix = Utils.findRequiredViewAsType(source, R.id.location_radius_suffix, "field 'mLocationRadiusSuffix'", TextView.class);
		view = Utils.findRequiredView(source, R.id.location_center, "field 'mLocationCenter' and method 'onLocationClick'");
		target.mLocationCenter = view;
		viewLocationCenter = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onLocationClick();
			}
		});
		target.mLocationCenterText = Utils.findRequiredViewAsType(source, R.id.location_center_text, "field 'mLocationCenterText'", TextView.class);
		view = Utils.findRequiredView(source, R.id.spending_pro_upsell, "field 'mSpendingProUpsell' and method 'showProUpsellDialog'");
		target.mSpendingProUpsell = view;
		viewSpendingProUpsell = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.showProUpsellDialog();
			}
		});
		// The array order matches the @BindViews order, and the fragment pairs those indices with
		// its spending option list. Every lookup is required, so no nulls reach the filtering
		// step.
		target.mSpendingOptions = Utils.arrayFilteringNull(new LinearLayout[]{
			Utils.findRequiredViewAsType(source, R.id.spent_any, "field 'mSpendingOptions'", LinearLayout.class),
			Utils.findRequiredViewAsType(source, R.id.spent_none, "field 'mSpendingOptions'", LinearLayout.class),
			Utils.findRequiredViewAsType(source, R.id.spent_1, "field 'mSpendingOptions'", LinearLayout.class),
			Utils.findRequiredViewAsType(source, R.id.spent_2, "field 'mSpendingOptions'", LinearLayout.class),
			Utils.findRequiredViewAsType(source, R.id.spent_3, "field 'mSpendingOptions'", LinearLayout.class),
			Utils.findRequiredViewAsType(source, R.id.spent_4, "field 'mSpendingOptions'", LinearLayout.class)
		});
	}


	@Override public void unbind() {
		RecipientFilterDialogFragment target = this.target;
		// Guards against a second call, which would otherwise fail on the listener fields already
		// set to null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Clears the target's fields so it holds no views after unbinding.
		target.mToolbar = null;
		target.mRecipientCount = null;
		target.mRecipientUpdating = null;
		target.mTypeHeading = null;
		target.mTypeAllFans = null;
		target.mTypeFollowersOnly = null;
		target.mTypeSubscribersOnly = null;
		target.mLocationProUpsell = null;
		target.mLocationAny = null;
		target.mLocationRadius = null;
		target.mLocationRadiusText = null;
		target.mLocationRadiusSuffix = null;
		target.mLocationCenter = null;
		target.mLocationCenterText = null;
		target.mSpendingProUpsell = null;
		target.mSpendingOptions = null;

		// Each bound view's listener is removed so the view no longer refers back to the fragment.
		viewTypeAllFans.setOnClickListener(null);
		viewTypeAllFans = null;

		viewTypeFollowersOnly.setOnClickListener(null);
		viewTypeFollowersOnly = null;

		viewTypeSubscribersOnly.setOnClickListener(null);
		viewTypeSubscribersOnly = null;

		viewLocationProUpsell.setOnClickListener(null);
		viewLocationProUpsell = null;

		viewLocationAny.setOnClickListener(null);
		viewLocationAny = null;

		viewLocationRadius.setOnClickListener(null);
		viewLocationRadius = null;

		viewLocationCenter.setOnClickListener(null);
		viewLocationCenter = null;

		viewSpendingProUpsell.setOnClickListener(null);
		viewSpendingProUpsell = null;

	}
}
