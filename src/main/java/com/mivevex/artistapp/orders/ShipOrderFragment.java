/*
 * Fills a ship-order screen from the host ShipOrderActivity's order: one row per unshipped item,
 * the merged ship-to address, the fan's picture and name, and the combined notes. Each row's
 * checkbox feeds updateShipButton, which enables the ship button and sets its label from how many
 * rows are checked. markAsShipped reads the same checkboxes, maps checked rows back to items by
 * position and hands their sale item IDs and the typed message to the activity. The view fields
 * are bound in onCreateView, and onActivityCreated and the later calls rely on that having run.
 */
package com.mivevex.artistapp.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.util.DateUtils;

import java.util.ArrayList;

public class ShipOrderFragment extends BaseFragment {

	@BindView(R.id.notification_message)
	EditText mNotificationMessageEditText;
	@BindView(R.id.items_list)
	LinearLayout mItemsList;
	@BindView(R.id.ship_to_address)
	TextView mShipToAddress;
	@BindView(R.id.fan_notes)
	TextView mFanNotes;
	@BindView(R.id.fan_image)
	BCImageView mFanImage;
	@BindView(R.id.fan_name)
	TextView mFanName;
	@BindView(R.id.ship_button)
	Button mShipButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.ship_order_fragment, container, false);
		ButterKnife.bind(this, result);
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// set up item list
		ShipOrderActivity activity = (ShipOrderActivity) getBaseActivity();
		LayoutInflater i = LayoutInflater.from(getContext());
		MerchOrder order = activity.getOrder();
		// With exactly one item the checkbox is hidden and gets no listener, so its checked state
		// stays as the layout inflates it.
		boolean singleItem = order.getUnshippedItems().length == 1;
		// Rows are added in the order of getUnshippedItems(); updateShipButton and markAsShipped
		// rely on child i of mItemsList being item i's row and on every child having a checkbox.
		for (MerchOrder.Item item : order.getUnshippedItems()) {
			View row = i.inflate(R.layout.ship_order_item, mItemsList, false);
			BCImageView art = row.findViewById(R.id.art);
			ImageId artId = item.getImageID();
			// Falls back to album art when the item has no image of its own.
			if (artId == null) artId = item.getAlbumArtID();
			art.setImageId(artId);
			TextView title = row.findViewById(R.id.title);
			title.setText(getString(R.string.title_by_artist_template, item.getFullTitle(), item.getArtist()));

			TextView quantity = row.findViewById(R.id.quantity);
			// A quantity of 1 hides the label instead of showing it.
			if (item.getQuantity() > 1) {
				quantity.setText(getString(R.string.quantity_x, item.getQuantity()));
			} else {
				quantity.setVisibility(View.GONE);
			}

			TextView optionName = row.findViewById(R.id.option);
			if (item.getOption() != null) {
				optionName.setText(getString(R.string.option_colon, item.getOption()));
			} else {
				optionName.setVisibility(View.GONE);
			}

			row.findViewById(R.id.preorder_row).setVisibility(item.isPreorder() ? View.VISIBLE : View.GONE);
			if (item.isPreorder()) {
				TextView releaseDate = row.findViewById(R.id.preorder_release_date);
				releaseDate.setText(getString(R.string.preorder_release_date_template, DateUtils.shortDateFormat.format(item.getReleaseDate())));
			}

			CheckBox checkBox = row.findViewById(R.id.checkbox);
			if (singleItem) {
				checkBox.setVisibility(View.GONE);
			} else {
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						updateShipButton();
					}
				});
				// Tapping anywhere on the row toggles the box, which fires the change listener
				// above and so refreshes the button.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkBox.toggle();
					}
				});
			}

			mItemsList.addView(row);
		}

		// set up ship to address
		MerchOrder.Address mergedAddress = order.getMergedAddress();
		mShipToAddress.setText(mergedAddress.getName() + "\n" + mergedAddress.getFormattedAddress());

		MerchOrder.Fan fan = order.getFan();
		// Without a fan record the image id is null and the name comes from the ship-to address.
		mFanImage.setImageId(fan == null ? null : fan.getImageID());
		mFanName.setText(fan == null ? mergedAddress.getName() : fan.getName());

		StringBuilder notes = new StringBuilder();

		if (order.getLoveNote() != null) {
			notes.append(getString(R.string.merch_fan_quoted_note_template, order.getLoveNote()));
		}

		// A blank-line separator goes in only when earlier text exists: with just a PayPal note
		// and ship notes, the result is the quoted note, a blank line, then the ship notes.
		if (order.getPaypalNote() != null) {
			if (notes.length() > 0) notes.append("\n\n");
			notes.append(getString(R.string.merch_fan_quoted_note_template, order.getPaypalNote()));
		}

		String shipNotes = order.getCombinedShipNotes();
		if (shipNotes != null) {
			if (notes.length() > 0) notes.append("\n\n");
			notes.append(shipNotes);
		}

		mFanNotes.setText(notes.toString());

		// Sets the button's first state, since no checkbox change has fired yet.
		updateShipButton();
	}

	private void updateShipButton() {
		int count = mItemsList.getChildCount();
		int checkCount = 0;
		for (int i = 0; i < count; i++) {
			View row = mItemsList.getChildAt(i);
			CheckBox check = row.findViewById(R.id.checkbox);
			if (check.isChecked()) checkCount += 1;
		}
		// With zero checked rows, shipping is disabled.
		mShipButton.setEnabled(checkCount > 0);

		String buttonText;
		// A single row always gets the plain label whatever its box; with 4 rows, 4 checked gives
		// the all-items text, 1 gives the singular text and 2 gives the count template filled with
		// 2.
		if (count == 1) {
			buttonText = getString(R.string.mark_as_shipped);
		} else if (checkCount == count) {
			buttonText = getString(R.string.mark_all_items_as_shipped);
		} else if (checkCount == 1) {
			buttonText = getString(R.string.mark_1_selected_item_as_shipped);
		} else {
			buttonText = getString(R.string.mark_n_selected_items_as_shipped, checkCount);
		}
		mShipButton.setText(buttonText);
	}

	@OnClick void markAsShipped() {
		ShipOrderActivity activity = (ShipOrderActivity) getBaseActivity();
		MerchOrder.Item[] items = activity.getOrder().getUnshippedItems();

		ArrayList<Long> itemsToShip = new ArrayList<>(items.length);
		// Walks items rather than children and reads child i for item i, so the two must stay
		// aligned.
		for (int i = 0; i < items.length; i++) {
			View row = mItemsList.getChildAt(i);
			CheckBox check = row.findViewById(R.id.checkbox);
			if (check.isChecked()) {
				itemsToShip.add(items[i].getSaleItemID());
			}
		}

		long[] ids = new long[itemsToShip.size()];
		// Unboxes the IDs into the long array that markShipped takes; the message is passed as
		// typed, possibly as an empty string.
		for (int i = 0; i < ids.length; i++) ids[i] = itemsToShip.get(i);

		String notificationMessage = mNotificationMessageEditText.getText().toString();
		activity.markShipped(ids, notificationMessage);
	}
}
