/*
 * Shows a full-screen dialog that narrows which fans receive a message by editing the FanFilter
 * held by the parent ComposeMessageFragment. onCreateView binds the views, fetches that filter,
 * wires the six spending rows and subscribes to two observables: the filter's recipient count and
 * the sync controller. onDestroyView removes both subscriptions. Each click handler writes one
 * change into the filter and then calls updateFilterViews, which rebuilds visibility and selection
 * from the filter's spec and its permission checks. Location and radius edits go through child
 * dialogs whose behavior comes from the two createController methods, and the pro upsell rows open
 * an upgrade dialog.
 */
package com.mivevex.artistapp.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.location.Location2;
import com.mivevex.android.shared.location.LocationSearchDialogFragment;
import com.mivevex.android.shared.widget.ListDialogFragment;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.pro.ProCheckoutSuccessDialogFragment;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;

import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own Observer and supplies the controllers for the location-search and list dialogs
 * it opens.
 */
public class RecipientFilterDialogFragment extends AppCompatDialogFragment implements LocationSearchDialogFragment.ControllerFactory, ListDialogFragment.ControllerProvider, Observer {

	private static final String EDIT_LOCATION_DIALOG_TAG = "edit_location_dialog";
	private static final String PRO_UPSELL_DIALOG_TAG = "pro_upsell";
	private static final String CHECKOUT_SUCCESS_DIALOG_TAG = "checkout_success";

	/**
	 * Assigned in onCreateView, so it is null until the view exists; every read and write of
	 * filter state in this class goes through it.
	 */
	private FanFilter fanFilter;

	@BindView(R.id.toolbar) Toolbar mToolbar;
	@BindView(R.id.recipient_count) TextView mRecipientCount;
	@BindView(R.id.recipient_updating) View mRecipientUpdating;
	@BindView(R.id.type_heading) TextView mTypeHeading;
	@BindView(R.id.type_all_fans) View mTypeAllFans;
	@BindView(R.id.type_followers_only) View mTypeFollowersOnly;
	@BindView(R.id.type_subscribers_only) View mTypeSubscribersOnly;
	@BindView(R.id.location_pro_upsell) View mLocationProUpsell;
	@BindView(R.id.location_any) View mLocationAny;
	@BindView(R.id.location_radius) View mLocationRadius;
	@BindView(R.id.location_radius_text) TextView mLocationRadiusText;
	@BindView(R.id.location_radius_suffix) TextView mLocationRadiusSuffix;
	@BindView(R.id.location_center) View mLocationCenter;
	@BindView(R.id.location_center_text) TextView mLocationCenterText;
	@BindView(R.id.spending_pro_upsell) View mSpendingProUpsell;
	@BindViews({R.id.spent_any, R.id.spent_none, R.id.spent_1, R.id.spent_2, R.id.spent_3, R.id.spent_4})
	LinearLayout[] mSpendingOptions;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStyle only affects a dialog created after the call, so it runs in onCreate, before
		// any dialog or view exists.
		setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.recipient_filter_fragment, container, false);
		ButterKnife.bind(this, layout);

		// The cast throws unless getParentFragment() returns a ComposeMessageFragment. Every edit made here goes
		// to the filter returned by getFanFilter.
		ComposeMessageFragment composeMessageFragment = (ComposeMessageFragment)getParentFragment();
		fanFilter = composeMessageFragment.getFanFilter();

		// Shows the current count first; the observer added next only reports later changes.
		updateRecipientCount();
		fanFilter.getRecipientCountObservable().addObserver(this);

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				dismiss();
			}
		});

		// The list is matched by index to the six bound rows. Index 0 must have amount 0, index 1
		// must be null, and from index 2 on each row's first child shows the amount. A list
		// shorter than six throws on get.
		List<Money> spendingOptions = fanFilter.getSpendingOptions();
		for (int i = 0; i < mSpendingOptions.length; ++i) {
			final Money option = spendingOptions.get(i);
			LinearLayout spendingOption = mSpendingOptions[i];
			if (i == 0) {
				if(option.amount != 0) {
					throw new AssertionError("first spending option is expected to be 0");
				}
			}
			else if (i == 1) {
				if(option != null) {
					throw new AssertionError("second spending option is expected to be null");
				}
			}
			else {
				TextView text = (TextView)spendingOption.getChildAt(0);
				text.setText(getString(R.string.spending_option_template,
					option.toShortString()));
			}
			// option is final, so each listener captures its own row's value; clicking the second
			// row stores null as the minimum spent.
			spendingOption.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					fanFilter.setMinimumSpentAmount(option);
					updateFilterViews();
				}
			});
		}

		updateFilterViews();
		// Registered after the first updateFilterViews so that only sync results arriving later
		// trigger a redraw.
		SyncController.getInstance().getSyncObservable().addObserver(this);

		return layout;
	}

	@Override public void onStart() {
		super.onStart();
		// Recorded on every start, so reopening or returning to the dialog counts again; non-pro
		// users also get a second event.
		Metrics.record(Metrics.EventType.MESSAGE_FILTER_VIEW);
		if(!fanFilter.isPro()) {
			Metrics.record(Metrics.EventType.MESSAGE_FILTER_VIEW_NON_PRO);
		}
	}

	@Override public void onDestroyView() {
		// Undoes both addObserver calls from onCreateView so neither observable keeps calling
		// update after this view is gone.
		fanFilter.getRecipientCountObservable().deleteObserver(this);
		SyncController.getInstance().getSyncObservable().deleteObserver(this);
		super.onDestroyView();
	}

	// Observer methods

	@Override public void update(Observable observable, Object data) {
		// Identifies the sender by reference to pick the refresh; any observable other than these
		// two throws.
		if (observable == fanFilter.getRecipientCountObservable()) {
			updateRecipientCount();
		}
		else if (observable == SyncController.getInstance().getSyncObservable()) {
			SyncController.SyncResult result = (SyncController.SyncResult)data;
			// Sync results that report no change leave the filter views untouched.
			if (result.didChange) {
				updateFilterViews();
			}
		}
		else {
			throw new AssertionError("Received observer update() from unexpected observable: " + observable + " object: " + data);
		}
	}

	// UpdateUI methods

	private void updateRecipientCount() {
		// Does nothing while getActivity() returns null.
		if (getActivity() == null) {
			return;
		}
		int count = fanFilter.getRecipientCount();

		// A negative count means the count is still being computed. For example, -1 shows the
		// updating view and hides the count, 1 shows the singular string, and 5 shows the template
		// filled with the formatted number.
		mRecipientCount.setVisibility(count < 0 ? View.GONE : View.VISIBLE);
		mRecipientUpdating.setVisibility(count < 0 ? View.VISIBLE : View.GONE);
		if (count == 1) {
			mRecipientCount.setText(R.string.one_recipient);
		}
		else if (count >= 0) {
			mRecipientCount.setText(getString(R.string.recipient_count_template,
				Platform.getLocalizer().formatNumber(count)));
		}
	}

	private void updateFilterViews() {
		FanFilter.Spec spec = fanFilter.getSpec();

		// When the type can't be changed, the heading and all three type rows are hidden instead
		// of being shown unselected.
		if (fanFilter.canChangeType()) {
			mTypeHeading.setVisibility(View.VISIBLE);
			mTypeAllFans.setVisibility(View.VISIBLE);
			mTypeFollowersOnly.setVisibility(View.VISIBLE);
			mTypeSubscribersOnly.setVisibility(View.VISIBLE);

			FanFilter.Type type = spec.getType();
			mTypeAllFans.setSelected(type == FanFilter.Type.ALL_FANS);
			mTypeFollowersOnly.setSelected(type == FanFilter.Type.FOLLOWERS_ONLY);
			mTypeSubscribersOnly.setSelected(type == FanFilter.Type.SUBSCRIBERS_ONLY);
		}
		else {
			mTypeHeading.setVisibility(View.GONE);
			mTypeAllFans.setVisibility(View.GONE);
			mTypeFollowersOnly.setVisibility(View.GONE);
			mTypeSubscribersOnly.setVisibility(View.GONE);
		}

		if (fanFilter.canSetLocation()) {
			String location = spec.getLocation();

			mLocationProUpsell.setVisibility(View.GONE);
			// A null location means any location: only the "any" row shows, and the radius and
			// center rows are hidden.
			mLocationAny.setVisibility(location == null ? View.VISIBLE : View.GONE);

			mLocationRadius.setVisibility(location == null ? View.GONE : View.VISIBLE);
			mLocationCenter.setVisibility(location == null ? View.GONE : View.VISIBLE);

			if (location != null) {
				mLocationRadiusText.setText(Platform.getLocalizer().formatNumber(spec.getLocationRadius()));
				// The suffix set here is also reused as the unit in the radius picker labels.
				mLocationRadiusSuffix.setText(spec.getDistanceUnit() == FanFilter.DistanceUnit.KM ? "km" : "miles");
				mLocationCenterText.setText(location);
			}
		}
		else {
			mLocationProUpsell.setVisibility(View.VISIBLE);
			mLocationAny.setVisibility(View.GONE);
			mLocationRadius.setVisibility(View.GONE);
			mLocationCenter.setVisibility(View.GONE);
		}

		if (fanFilter.canSetMinimumSpentAmount()) {
			mSpendingProUpsell.setVisibility(View.GONE);

			Money minimumSpent = spec.getMinimumSpentAmount();
			List<Money> spendingOptions = fanFilter.getSpendingOptions();
			for (int i = 0; i < mSpendingOptions.length; ++i) {
				mSpendingOptions[i].setVisibility(View.VISIBLE);
				// Objects.equals treats two nulls as equal, so a null minimum spent selects index
				// 1, the null entry.
				mSpendingOptions[i].setSelected(Objects.equals(minimumSpent, spendingOptions.get(i)));
			}
		}
		else {
			mSpendingProUpsell.setVisibility(View.VISIBLE);
			// Without permission, all six spending rows are hidden and only the upsell row
			// remains.
			for (LinearLayout spendingOption: mSpendingOptions) {
				spendingOption.setVisibility(View.GONE);
			}
		}
	}

	// Input methods

	@OnClick void onAllFansClick() {
		fanFilter.setType(FanFilter.Type.ALL_FANS);
		updateFilterViews();
	}

	@OnClick void onFollowersOnlyClick() {
		fanFilter.setType(FanFilter.Type.FOLLOWERS_ONLY);
		updateFilterViews();
	}

	@OnClick void onSubscribersOnlyClick() {
		fanFilter.setType(FanFilter.Type.SUBSCRIBERS_ONLY);
		updateFilterViews();
	}

	@OnClick void onLocationClick() {
		Bundle bundle = new Bundle();

		// A current location is passed along so the search dialog can show it; with no location
		// set, the key is left out.
		String location = fanFilter.getSpec().getLocation();
		if (location != null) {
			bundle.putString("com.mivevex.location_text", location);
		}

		bundle.putStringArray("com.mivevex.recent_locations",
			FanFilter.getRecentLocations().toArray(new String[0]));
		bundle.putInt("com.mivevex.layout", R.layout.recipient_filter_location_fragment);
		bundle.putBoolean("com.mivevex.allow_any_location", true);

		LocationSearchDialogFragment dialog = new LocationSearchDialogFragment();
		dialog.setArguments(bundle);
		// The dialog is a child of this fragment, and this fragment implements
		// LocationSearchDialogFragment.ControllerFactory, whose createController below handles the
		// result.
		dialog.show(getChildFragmentManager(), EDIT_LOCATION_DIALOG_TAG);
	}

	@OnClick void onLocationRadiusClick() {
		Localizer localizer = Platform.getLocalizer();
		int radius[] = FanFilter.LOCATION_RADIUS_OPTIONS;
		String labels[] = new String[radius.length];
		long orders[] = new long[radius.length];
		// Stays 0, the first option, when the current radius matches no entry.
		long selection = 0;
		for (int i = 0; i < radius.length; ++i) {
			// Example: an option of 25 with the suffix "km" gives the label "25 km".
			labels[i] = localizer.formatNumber(radius[i]) + " " + mLocationRadiusSuffix.getText();
			// Each id equals its array index, which save below relies on to look up the radius.
			orders[i] = i;
			if (radius[i] == fanFilter.getSpec().getLocationRadius()) {
				selection = i;
			}
		}
		// Passing this registers the fragment as the ControllerProvider, so the list dialog's save
		// runs through the controller built below.
		new ListDialogFragment.Builder(R.string.location_radius_title, labels, orders)
			.setLayoutId(R.layout.list_dialog_fragment)
			.setSelectedId(selection)
			.show(getParentFragmentManager(), this, 1);
	}

	@Override public ListDialogFragment.Controller createController(final ListDialogFragment fragment) {
		return new ListDialogFragment.Controller(fragment) {
			@Override protected void save() {
				// Casts the selected id back to an index into LOCATION_RADIUS_OPTIONS; this only
				// holds because the ids were set equal to the indices when the picker was built.
				int i = (int)getSelectedId();
				int radius = FanFilter.LOCATION_RADIUS_OPTIONS[i];
				fanFilter.setLocationRadius(radius);
				updateFilterViews();
				// Closes the picker after the filter and the views are updated.
				cancel();
			}
		};
	}

	@Override public LocationSearchDialogFragment.SelectionController createController(final LocationSearchDialogFragment fragment) {
		return new LocationSearchDialogFragment.SelectionController(fragment) {
			@Override protected void save() {
				// Saving applies nothing; location changes arrive only through onSelectionChanged.
				cancel();
			}

			@Override protected void onSelectionChanged(Location2 selection) {
				// The dialog closes first, and the chosen location is then applied and drawn.
				cancel();
				// A null selection stores a null location, which updateFilterViews shows as any
				// location.
				fanFilter.setLocation(selection == null ? null : selection.getName());
				updateFilterViews();
			}
		};
	}

	@OnClick void showProUpsellDialog() {
		// Both the location and the spending upsell rows are bound to this handler.
		new ProUpsellDialogFragment().show(getChildFragmentManager(), PRO_UPSELL_DIALOG_TAG);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		// Any other request or result code is ignored.
		if (requestCode == 2 && resultCode == 1) {
			// Pro upgrade succeeded
			new ProCheckoutSuccessDialogFragment().show(getChildFragmentManager(), CHECKOUT_SUCCESS_DIALOG_TAG);
		}
	}
}
