/*
 * Shows a paged list of merch orders, either the shipped list or the unshipped list depending on
 * the model, as groups of rows. Each order is one group: a date row, one row per item, then an
 * address row, a shipped-status row and a fan/notes row. After the orders comes a single trailing
 * group that shows a spinner or a status message. Layout ids serve as view types:
 * getChildItemViewType picks one, createOrderViewHolder inflates it into a holder subclass, and
 * that holder's bind fills it in from the order. Button clicks go back through the adapter to the
 * fragment. The adapter observes the model and redraws on any change, while markItemsShipped sends
 * finer row removals for shipping changes.
 */
package com.mivevex.artistapp.orders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.BandMerchOrders;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MerchOrdersRecyclerAdapter extends GroupedAdapter implements Observer {
    /**
     * Model behind every row; its isShipped flag decides which items each order shows and which
     * actions its rows offer.
     */
    private final BandMerchOrders.Orders orders;
    /**
     * Used for string resources and its activity, and to start the address-edit, ship and unship
     * flows.
     */
    private final MerchOrdersFragment fragment;

    MerchOrdersRecyclerAdapter(BandMerchOrders.Orders orders, MerchOrdersFragment fragment) {
        this.orders = orders;
        this.fragment = fragment;
        // The adapter is registered as an observer here; update() turns every notification into a
        // full notifyDataSetChanged().
        orders.getObservable().addObserver(this);
    }

    public BandMerchOrders.Orders getOrders() {
        return orders;
    }

    /**
     * The index is an order index, so it must be below getOrderCount() and the list must be
     * loaded; the status group's index never reaches here.
     */
    private MerchOrder getOrder(final int o) {
        return orders.getOrders().get(o);
    }

    /**
     * @return the index of the order in our list of orders, given its payment ID, or -1 if not present
     */
    private int indexOfPayment(final long paymentID) {
        List<MerchOrder> orderList = orders.getOrders();
        if (orderList == null) {
            return -1;
        }
        // Linear scan that returns the first order with a matching payment ID.
        int i = 0;
        for (MerchOrder o : orderList) {
            if (o.getPaymentID() == paymentID) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    private int getOrderCount() {
        // A list that is not loaded yet counts as zero orders, so the status group then sits at
        // group index 0.
        return orders.getOrders() == null ? 0 : orders.getOrders().size();
    }

    private MerchOrder.Item[] getItems(MerchOrder order) {
        // Each order lists only the items that match this list's kind, so row counts and item
        // positions depend on isShipped.
        return orders.isShipped() ? order.getShippedItems() : order.getUnshippedItems();
    }

    @Override
    public int getTotalChildCount() {
        // Gives one group per order plus the trailing status group; before the first load only the
        // status group exists.
        List<MerchOrder> orderList = orders.getOrders();
        if (orderList == null) {
            return 1; // status row
        }
        return orderList.size() + 1;
    }

    @Override
    public int getChildCount(final int o) {
        // The group index equal to the order count is always the trailing status group.
        if (o == getOrderCount()) {
            return 1; // text view, progress indicator, or error view
        }
        // date, items, address, shipped status, fan notes.
        return getItems(getOrder(o)).length + 4;
    }

    @Override
    public int getChildItemViewType(final int o, final int position) {
        if (o == getOrderCount()) {
            // A spinner is shown while a refresh or a next-page fetch is running.
            BandMerchOrders.UpdateInfo updateInfo = orders.getLastUpdateInfo();
            Exception exception = updateInfo == null ? null : updateInfo.getException();
            if (orders.isRefreshing() || orders.isFetchingMore()) {
                return R.layout.list_item_spinny;
            } else if (orders.hasMore() && (exception == null || orders.isStale())) {
                // fetch the next page automatically unless the last fetch failed on fresh data.
                orders.fetchMore();
                return R.layout.list_item_spinny;
            } else {
                // status text shows either error, "no orders" or "no more"
                return R.layout.list_item_status_text;
            }
        }

        // Row layout within an order group, for example an order with 2 items has 6 rows: 0 is the
        // date, 1–2 are the items, 3 the address, 4 the shipped status, and 5 the fan notes.
        int itemCount = getItems(getOrder(o)).length;
        if (position == 0) {
            return R.layout.list_item_order_date;
        } else if (position < itemCount+1) {
            return R.layout.list_item_order_item;
        } else if (position == itemCount+1) {
            return R.layout.list_item_order_address;
        } else if (position == itemCount+2) {
            return R.layout.list_item_order_shipped;
        } else {
            return R.layout.list_item_order_fan_notes;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createOrderViewHolder(parent, viewType);
    }

    public void bindViewHolder(final MerchOrdersRecyclerAdapter.OrderViewHolder holder, final int o, final int position) {
        // Only the status group uses TextViewHolder; its message is chosen by priority: the last
        // fetch error, then an empty-list message for this list's kind, then "no more orders".
        if (holder instanceof TextViewHolder) {
            TextViewHolder text = (TextViewHolder) holder;
            BandMerchOrders.UpdateInfo updateInfo = orders.getLastUpdateInfo();
            if (updateInfo != null && updateInfo.getException() != null) {
                text.setStatusText(updateInfo.getException().getLocalizedMessage());
            } else if (isEmpty()) {
                if (orders.isShipped()) {
                    text.setStatusText(fragment.getString(R.string.no_shipped_orders));
                } else {
                    text.setStatusText(fragment.getString(R.string.no_unshipped_orders));
                }
            } else {
                text.setStatusText(fragment.getString(R.string.no_more_orders));
            }
        } else if (holder instanceof SpinnyViewHolder) {
            // nothing to bind for the progress indicator
        } else {
            // Order rows get their order and their position inside the group; each holder subclass
            // uses the position it needs.
            holder.bind(this, getOrder(o), position);
        }
    }

    @Override
    public void onBindChildViewHolder(final RecyclerView.ViewHolder holder, final int o, final int position) {
        // The cast holds because every holder comes from createOrderViewHolder, and all of those
        // extend OrderViewHolder.
        bindViewHolder((MerchOrdersRecyclerAdapter.OrderViewHolder) holder, o, position);
    }

    private boolean isEmpty() {
        // True only for a loaded list with zero orders; a list that has not loaded yet is not
        // treated as empty.
        return orders.getOrders() != null && orders.getOrders().size() == 0;
    }

    public MerchOrdersRecyclerAdapter.OrderViewHolder createOrderViewHolder(final ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The view type is itself the layout id, so the same value both inflates the row and
        // selects its holder class.
        View v = inflater.inflate(viewType, parent, false);
        switch (viewType) {
            case R.layout.list_item_order_address:
                return new AddressViewHolder(v);
            case R.layout.list_item_order_date:
                return new DateViewHolder(v);
            case R.layout.list_item_order_fan_notes:
                return new FanViewHolder(v);
            case R.layout.list_item_order_item:
                return new ItemViewHolder(v);
            case R.layout.list_item_order_shipped:
                return new ShippedViewHolder(v);
            case R.layout.list_item_status_text:
                return new TextViewHolder(v);
            case R.layout.list_item_spinny:
                return new SpinnyViewHolder(v);
            default:
                // Only layout ids produced by getChildItemViewType are expected; any other value
                // is a programming error.
                throw new AssertionError("Invalid merch orders list item layout " + viewType);
        }
    }

    @Override
    public void update(final Observable observable, final Object data) {
        // Any model notification redraws every row, including rows already handled by the finer
        // notifications in markItemsShipped.
        notifyDataSetChanged();
    }

    private void showShipDialog(final int o) {
        // o is an adapter position from a click; findGroup maps it to a group whose first value is
        // the group index, which matches the order index because orders come before the status
        // group.
        MerchOrder order = getOrder((Integer) findGroup(o).first);
        fragment.startEditAddress(order, orders.isShipped());
    }

    private void toggleShipped(final int o) {
        MerchOrder order = getOrder((Integer) findGroup(o).first);
        // From the shipped list an order is marked unshipped straight away; from the unshipped
        // list the fragment starts the shipping flow.
        if (orders.isShipped()) {
            fragment.markUnshipped(order);
        } else {
            fragment.startShipOrder(order);
        }
    }

    void scrollToPayment(final long paymentID) {
        // When the order is found, its group is notified as changed; otherwise the miss is only
        // logged.
        int orderIndex = indexOfPayment(paymentID);
        if (orderIndex == -1) {
            BCLog.UI.debug("no", orders.isShipped() ? "shipped" : "unshipped", "order displayed for payment", paymentID);
        } else {
            notifyGroupChanged(orderIndex);
        }
    }

    void markItemsShipped(final BandMerchOrders model, final MerchOrder order, final long[] shippedItemIDs, final Date shipDate) {
        // A null shipDate means unshipping, which is allowed only on the shipped list; a non-null
        // shipDate means shipping, which is allowed only on the unshipped list.
        if ((shipDate == null && !orders.isShipped()) || (shipDate != null && orders.isShipped())) {
            throw new AssertionError("can't mark orders as shipped from the shipped list or vice versa.");
        }

        List<MerchOrder> orderList = orders.getOrders();
        // indexOf locates the order by equals among the cached orders.
        int orderIndex = orderList == null ? -1 : orderList.indexOf(order);
        // If the order is not on screen, the model is still updated but no row notifications are
        // sent.
        if (orderIndex == -1) {
            BCLog.UI.warn("marking", order, "as", (shipDate == null ? "unshipped" : "shipped"),
                "but the order isn't present in the currently cached list of orders");
            model.updateShippedStatus(order.getPaymentID(), shippedItemIDs, shipDate);
            return;
        }
        // The items are read before the model update so that the positions computed below refer to
        // the rows as they are currently displayed.
        MerchOrder.Item[] items = getItems(order);
        model.updateShippedStatus(order.getPaymentID(), shippedItemIDs, shipDate);
        // if we're marking a whole order as shipped or unshipped at the same time, remove the order's rows from
        // the list displayed on screen.
        if (shippedItemIDs.length == items.length) {
            notifyGroupRemoved(orderIndex);

            // then refresh the status row
            notifyGroupChanged(getOrderCount());
            return;
        }

        // if only some items are shipped or unshipped, remove just those items.
        Set<Long> removeThese = new HashSet<>(shippedItemIDs.length);
        for (long id : shippedItemIDs) {
            removeThese.add(id);
        }
        // Removal runs from the last item to the first so that earlier positions stay valid. Item
        // i sits at child row i+1 because row 0 is the date; removing items 0 and 2 notifies row 3
        // first, then row 1.
        for (int i = items.length-1; i >= 0; --i) {
            if (removeThese.contains(items[i].getSaleItemID())) {
                notifyItemRemoved(getChildPosition(orderIndex, i+1));
            }
        }
    }

    /**
     * Progress row; it has no content to bind.
     */
    private static class SpinnyViewHolder extends OrderViewHolder {
        SpinnyViewHolder(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Single status-message row of the trailing group.
     */
    private static class TextViewHolder extends OrderViewHolder {
        private final TextView textView;

        TextViewHolder(final View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }

        public void setStatusText(final String status) {
            textView.setText(status);
        }
    }

    /**
     * Shows the order's sale date in relative form.
     */
    private static class DateViewHolder extends OrderViewHolder {
        private final TextView dateView;

        DateViewHolder(final View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.date);
        }

        @Override
        protected void bind(final MerchOrdersRecyclerAdapter adapter, final MerchOrder order, final int position) {
            super.bind(adapter, order, position);
            dateView.setText(DateUtils.formatRelativeDefault(order.getSoldDate()));
        }
    }

    /**
     * An inner, non-static class so it can reach the fragment for strings; its annotated fields
     * are filled by ButterKnife in the constructor.
     */
    class ItemViewHolder extends OrderViewHolder {
        @BindView(R.id.art)
        BCImageView mArtView;
        @BindView(R.id.quantity)
        TextView mQuantityView;
        @BindView(R.id.title)
        TextView mTitleView;
        @BindView(R.id.option)
        TextView mOptionView;
        @BindView(R.id.preorder_row)
        View mPreorderRow;
        @BindView(R.id.preorder_release_date)
        TextView mPreorderReleaseDate;
        @BindView(R.id.payment_pending_row)
        View mPaymentPendingRow;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        protected void bind(final MerchOrdersRecyclerAdapter adapter, final MerchOrder order, final int position) {
            super.bind(adapter, order, position);
            // Row 0 is the date, so position 2 maps to items[1].
            MerchOrder.Item item = adapter.getItems(order)[position - 1]; // the first row is the date
            // An image set on the item itself is preferred over the album art.
            if (item.getImageID() != null) {
                mArtView.setImageId(item.getImageID());
            } else {
                mArtView.setImageId(item.getAlbumArtID());
            }

            // A quantity of 1 is implied, so the label only appears for larger quantities.
            if (item.getQuantity() > 1) {
                mQuantityView.setVisibility(View.VISIBLE);
                mQuantityView.setText(fragment.getString(R.string.quantity_x, item.getQuantity()));
            } else {
                mQuantityView.setVisibility(View.GONE);
            }

            mTitleView.setText(fragment.getString(R.string.title_by_artist_template, item.getFullTitle(), item.getArtist()));
            String option = item.getOption();
            mOptionView.setVisibility(option == null ? View.GONE : View.VISIBLE);
            if (option != null) {
                mOptionView.setText(itemView.getContext().getString(R.string.merch_order_item_option_template, option));
            }

            // The preorder row appears only for preorder items in the unshipped list; the release
            // date text below is set either way.
            mPreorderRow.setVisibility(!item.isPreorder() || adapter.getOrders().isShipped() ? View.GONE : View.VISIBLE);
            Date releaseDate = item.getReleaseDate();
            if (releaseDate != null) {
                String dateString = DateUtils.shortDateFormat.format(releaseDate);
                mPreorderReleaseDate.setText(fragment.getString(R.string.preorder_release_date_template, dateString));
            } else {
                // Clearing the text keeps a recycled row from showing a previous item's release
                // date.
                mPreorderReleaseDate.setText(null);
            }

            // The pending-payment flag belongs to the order, so every item row of that order shows
            // or hides it alike.
            mPaymentPendingRow.setVisibility(order.isPaymentPending() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A static class, so it reaches the adapter only through the field that bind sets; clicks rely
     * on the row having been bound.
     */
    private static class AddressViewHolder extends OrderViewHolder implements View.OnClickListener {
        private final TextView addressView;
        private final TextView nameView;
        private final Button editAddressButton;

        AddressViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
            addressView = itemView.findViewById(R.id.address);
            editAddressButton = itemView.findViewById(R.id.edit_address);
            editAddressButton.setOnClickListener(this);
        }

        @Override
        protected void bind(final MerchOrdersRecyclerAdapter adapter, final MerchOrder order, final int position) {
            super.bind(adapter, order, position);

            // Name and address come from the order's merged address.
            MerchOrder.Address address = order.getMergedAddress();
            nameView.setText(address.getName());
            addressView.setText(address.getFormattedAddress());

            // can't edit the address if it's shipped already
            editAddressButton.setVisibility(adapter.orders.isShipped() ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(final View v) {
            // The absolute adapter position is passed, and showShipDialog resolves it to the
            // order's group.
            adapter.showShipDialog(getAdapterPosition());
        }
    }

    /**
     * Both buttons share one handler; only one of them is visible at a time, and the action taken
     * depends on the list kind, not on which button was clicked.
     */
    private static class ShippedViewHolder extends OrderViewHolder implements View.OnClickListener {
        private final View shipDateRow;
        private final TextView shipDateView;
        private final Button markAsShippedButton;
        private final Button markAsUnshippedButton;

        ShippedViewHolder(final View itemView) {
            super(itemView);
            shipDateRow = itemView.findViewById(R.id.ship_date_row);
            shipDateView = itemView.findViewById(R.id.ship_date);
            markAsShippedButton = itemView.findViewById(R.id.mark_as_shipped);
            markAsUnshippedButton = itemView.findViewById(R.id.mark_as_not_shipped);
            markAsShippedButton.setOnClickListener(this);
            markAsUnshippedButton.setOnClickListener(this);
        }

        @Override
        protected void bind(final MerchOrdersRecyclerAdapter adapter, final MerchOrder order, final int position) {
            super.bind(adapter, order, position);

            if (adapter.orders.isShipped()) {
                markAsShippedButton.setVisibility(View.GONE);
                markAsUnshippedButton.setVisibility(View.VISIBLE);
                shipDateRow.setVisibility(View.VISIBLE);
                Date shipDate = order.getLatestShipDate();
                if (shipDate == null) {
                    // we should have a ship date for everything in the "shipped" list.
                    BCLog.UI.warn("Missing ship date for", order);
                    // A placeholder is shown so that the visible ship-date row is never blank.
                    shipDateView.setText("?");
                } else {
                    shipDateView.setText(DateUtils.formatRelativeDefault(shipDate));
                }
            } else {
                markAsShippedButton.setVisibility(View.VISIBLE);
                markAsUnshippedButton.setVisibility(View.GONE);
                shipDateRow.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(final View v) {
            adapter.toggleShipped(getAdapterPosition());
        }
    }

    /**
     * An inner class because the click handler needs the fragment's activity.
     */
    private class FanViewHolder extends OrderViewHolder {
        private final TextView nameView;
        private final TextView emailView;
        private final TextView phoneView;
        private final TextView notesView;
        private final BCImageView imageView;

        FanViewHolder(final View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.name);
            emailView = itemView.findViewById(R.id.email);
            phoneView = itemView.findViewById(R.id.phone);
            notesView = itemView.findViewById(R.id.notes);
        }

        @Override
        protected void bind(final MerchOrdersRecyclerAdapter adapter, final MerchOrder order, final int position) {
            super.bind(adapter, order, position);
            final MerchOrder.Address address = order.getMergedAddress();
            final MerchOrder.Fan fan = order.getFan();

            // Without a fan record there is no image, and the name falls back to the shipping
            // address name.
            imageView.setImageId(fan == null ? null : fan.getImageID());
            nameView.setText(fan == null ? address.getName() : fan.getName());
            emailView.setText(order.getEmail());

            String phone = address.getPhone();
            phoneView.setText(phone);
            // An empty or missing phone number hides its row.
            phoneView.setVisibility(phone == null || phone.length() <= 0 ? View.GONE : View.VISIBLE);

            // Joins the love note, the PayPal note and the ship notes, in that order, skipping
            // empty ones and separating the rest with a blank line; for example, a love note plus
            // ship notes gives the quoted love note, "\n\n", then the ship notes.
            StringBuilder notes = new StringBuilder();

            if (order.getLoveNote() != null && !order.getLoveNote().isEmpty()) {
                notes.append(adapter.fragment.getString(R.string.merch_fan_quoted_note_template, order.getLoveNote()));
            }

            if (order.getPaypalNote() != null && !order.getPaypalNote().isEmpty()) {
                if (notes.length() > 0) {
                    notes.append("\n\n");
                }
                notes.append(adapter.fragment.getString(R.string.merch_fan_quoted_note_template, order.getPaypalNote()));
            }

            String shipNote = order.getCombinedShipNotes();

            if (shipNote != null && !shipNote.isEmpty()) {
                if (notes.length() > 0) {
                    notes.append("\n\n");
                }
                notes.append(shipNote);
            }

            String noteString = notes.toString();
            notesView.setVisibility(noteString.length() > 0 ? View.VISIBLE : View.GONE);
            notesView.setText(notes.toString());

            // A new listener is set on every bind, so a recycled row always opens the order it
            // currently shows; the supporter is looked up by fan ID when there is a fan, and by
            // order email otherwise.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (fan != null) {
                        ArtistApp.getInstance().showSupporterWithImage(fragment.getActivity(), fan.getID(), fan.getImageID());
                    } else {
                        ArtistApp.getInstance().showSupporter(fragment.getActivity(), order.getEmail());
                    }
                }
            });
        }

    }

    /**
     * Base for every row holder; subclasses call super.bind first so that the adapter field is set
     * before their click handlers use it.
     */
    public static abstract class OrderViewHolder extends RecyclerView.ViewHolder {
        MerchOrdersRecyclerAdapter adapter;

        public OrderViewHolder(View itemView) {
            super(itemView);
        }

        protected void bind(MerchOrdersRecyclerAdapter adapter, MerchOrder order, int position) {
            this.adapter = adapter;
        }
    }
}
