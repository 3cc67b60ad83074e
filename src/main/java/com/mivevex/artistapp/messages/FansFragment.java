/*
 * Shows the selected band's fans as a list that has a search, filter and sort header, one row per
 * fan, and a status footer. onCreateView registers the fragment as an observer of the band's fan
 * list and reads the current list. Each update swaps in the new list and refreshes either the fan
 * and footer groups or, if the subscription setting changed, the whole adapter. The header holder
 * writes search text, subscriber filter, sort field and sort direction into the band's fans
 * object. Tapping a row opens the supporter screen by fan id or by email.
 */
package com.mivevex.artistapp.messages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.debounce.Debouncer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.DateUtils;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FansFragment extends TabPageFragment implements Observer {
    @BindView(R.id.recycler) RecyclerView mRecyclerView;

    private final FanListAdapter adapter = new FanListAdapter();
    /**
     * The band is read once when the fragment is constructed, and every later call uses this same
     * instance.
     */
    private Band band = User.getLoggedInSelectedBand();
    /**
     * This stays null until onCreateView. The adapter treats null as zero fan rows and shows a
     * spinner footer.
     */
    private List<BandFans.ListFan> fans;
    /**
     * Cached so that update can tell when the subscription setting flips. A flip changes the
     * header's type group visibility and needs a full rebind.
     */
    private boolean subscriptionEnabled;

    public FansFragment() {
        // If assertions are disabled, a null band fails at the next line instead.
        assert band != null;
        subscriptionEnabled = band.isSubscriptionEnabled();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The observer is registered before the list is read, so a change made in between still
        // reaches update.
        band.getFans().getFanListObservable().addObserver(this);
        fans = band.getFans().getFanList();

        View view = inflater.inflate(R.layout.fragment_fans, group, false);
        ButterKnife.bind(this, view);

        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with addObserver in onCreateView. Without it, the band's observable would keep
        // this fragment referenced after its view is destroyed.
        band.getFans().getFanListObservable().deleteObserver(this);
        super.onDestroyView();
    }

    @Override public String getTitle() {
        return ArtistApp.getInstance().getString(R.string.fans_page_title);
    }

    /**
     * Position 0 is the header row, so either branch brings the search field back into view.
     */
    @Override protected void scrollToTop(boolean smooth) {
        if (smooth) {
            mRecyclerView.smoothScrollToPosition(0);
        } else {
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override protected void onFragmentShown() {
        super.onFragmentShown();
        // Each time the tab is shown, the band's fans are acknowledged and a view metric is
        // recorded.
        band.getFans().userDidAcknowledgeNewFans();
        Metrics.record(Metrics.EventType.FAN_LIST_VIEW);
    }

    /**
     * When subscriptions switch on or off, the header's type group has to appear or disappear, so
     * everything is redrawn. Otherwise only group 1 (rows) and group 2 (footer) are refreshed. The
     * header is then not rebound, so bindHeader's setText does not reset the search field while
     * the user is typing.
     */
    @Override public void update(Observable o, Object arg) {
        fans = band.getFans().getFanList();
        if (subscriptionEnabled != band.isSubscriptionEnabled()) {
            subscriptionEnabled = band.isSubscriptionEnabled();
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyGroupChanged(1);
            adapter.notifyGroupChanged(2);
        }
    }

    /**
     * A fan with an id is opened by id and image. A fan without an id must have an email, which is
     * used instead.
     */
    private void onFanTapped(final BandFans.ListFan fan) {
        Metrics.record(Metrics.EventType.FAN_LIST_FAN_TAP);
        if (fan.getFanId() != null) {
            ArtistApp.getInstance().showSupporterWithImage(getActivity(), fan.getFanId(), fan.getImageId());
        } else {
            assert fan.getEmail() != null;
            ArtistApp.getInstance().showSupporter(getActivity(), fan.getEmail());
        }
    }

    /**
     * Common type that lets the adapter hold any row. It is also used on its own for the spinner
     * footer.
     */
    private class FanViewHolderBase extends RecyclerView.ViewHolder {
        public FanViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    class HeaderHolder extends FanViewHolderBase {
        @BindView(R.id.search_field) EditText mSearchField;
        @BindView(R.id.sort_direction) ImageButton mSortDirection;
        @BindView(R.id.sort_group) RadioGroup mSortGroup;
        @BindView(R.id.type_group) RadioGroup mTypeGroup;

        // Set while the header is being bound so that programmatic changes do not reach the listeners.
        private boolean suppressListeners = false;
        /**
         * Search runs through the debouncer. When it fires, empty text is sent as null, which is
         * the same value onSearchClear sets.
         */
        private final Debouncer searchDebouncer = new Debouncer(new Runnable() {
            @Override public void run() {
                String query = mSearchField.getText().toString();
                if (query.isEmpty()) {
                    query = null;
                }
                band.getFans().setSearchQuery(query);
            }
        });

        public HeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // These listeners are set once, in the constructor. Any checked id other than
            // type_subscribers_only means all fans, and in the sort group any id other than
            // sort_by_date means amount spent.
            mTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (suppressListeners) {
                        return;
                    }
                    band.getFans().setListSubscribersOnly(checkedId == R.id.type_subscribers_only);
                }
            });
            mSortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (suppressListeners) {
                        return;
                    }
                    band.getFans().setSortBy(checkedId == R.id.sort_by_date ?
                        BandFans.SortBy.DATE_ADDED :
                        BandFans.SortBy.AMOUNT_SPENT);
                }
            });
        }

        /**
         * setText fires onSearchTextChanged, and check fires the checked-change listeners. Without
         * the flag, binding would write the same values back into the band's fans and start a
         * debounced search.
         */
        private void bindHeader() {
            suppressListeners = true;

            BandFans fans = band.getFans();

            mSearchField.setText(fans.getSearchQuery());

            mTypeGroup.setVisibility(subscriptionEnabled ? View.VISIBLE : View.GONE);
            mTypeGroup.check(fans.isListSubscribersOnly() ?
                R.id.type_subscribers_only :
                R.id.type_all_fans);

            mSortGroup.check(fans.getSortBy() == BandFans.SortBy.DATE_ADDED ?
                R.id.sort_by_date :
                R.id.sort_by_amount);
            updateSortIcon();

            suppressListeners = false;
        }

        /**
         * The icon always reflects the band's current direction: down for descending, up
         * otherwise.
         */
        private void updateSortIcon() {
            boolean sortDescending = band.getFans().getSortDescending();
            mSortDirection.setImageResource(sortDescending ?
                R.drawable.sort_order_down :
                R.drawable.sort_order_up);
        }

        /**
         * The icon is redrawn at once because update does not rebind the header.
         */
        @OnClick void onSortDirectionChanged() {
            if (suppressListeners) {
                return;
            }
            boolean sortDescending = band.getFans().getSortDescending();
            band.getFans().setSortDescending(!sortDescending);
            updateSortIcon();
        }

        @OnTextChanged void onSearchTextChanged() {
            if (suppressListeners) {
                return;
            }
            searchDebouncer.trigger();
        }

        /**
         * The pending search is cancelled first so that it cannot overwrite the cleared query
         * later. setText("") then fires the watcher again, which schedules a search that also
         * resolves to null.
         */
        @OnClick void onSearchClear() {
            searchDebouncer.cancel();
            band.getFans().setSearchQuery(null);
            mSearchField.setText("");
        }
    }

    class ItemHolder extends FanViewHolderBase {
        @BindView(R.id.new_dot) ImageView mNewDot;
        @BindView(R.id.fan_image) BCImageView mFanImage;
        @BindView(R.id.name) TextView mName;
        @BindView(R.id.amount_spent) TextView mAmountSpent;
        @BindView(R.id.location) TextView mLocation;
        @BindView(R.id.subscriber_badge) TextView mSubscriberBadge;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * The new dot uses INVISIBLE so that it keeps its space and names stay aligned, while the
         * badge uses GONE and collapses. The click listener is replaced on every bind so that a
         * recycled row opens its current fan.
         */
        public void bindItem(final BandFans.ListFan fan) {
            mNewDot.setVisibility(fan.isNew() ? View.VISIBLE : View.INVISIBLE);
            mFanImage.setImageId(fan.getImageId());
            mName.setText(fan.getName());
            mAmountSpent.setText(fan.getAmountSpent().toShortString());

            // Builds "<relative date>", or "<relative date> · <location>" when a location exists.
            StringBuilder location = new StringBuilder();
            location.append(DateUtils.formatRelativeDate(fan.getDateAdded(), DateUtils.mediumDateFormat));
            if (fan.getLocation() != null) {
                location.append(" · ");
                location.append(fan.getLocation());
            }
            mLocation.setText(location);

            mSubscriberBadge.setVisibility(fan.isSubscriber() ? View.VISIBLE : View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onFanTapped(fan);
                }
            });
        }
    }

    class StatusFooterViewHolder extends FanViewHolderBase {
        @BindView(R.id.text) TextView mText;

        public StatusFooterViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * A sync error, if present, is shown in place of any count. Otherwise, when every result
         * is loaded, the total is shown, using the singular string for one. When some are not
         * loaded, the missing count is shown: for example, 120 results with 100 loaded displays
         * 20.
         */
        private void bindStatus() {
            assert fans != null;

            Throwable listSyncError = band.getFans().getListSyncError();
            if (listSyncError == null) {
                int size = fans.size();
                int resultCount = band.getFans().getFanListResultCount();
                Localizer localizer = Platform.getLocalizer();
                if (resultCount == size) {
                    if (resultCount == 1) {
                        mText.setText(R.string.one_fan_footer);
                    } else {
                        mText.setText(getString(R.string.n_fans_footer,
                            new Object[] { localizer.formatNumber(resultCount) }));
                    }
                } else {
                    mText.setText(getString(R.string.omitted_fans_footer,
                        new Object[] { localizer.formatNumber(resultCount - size) }));
                }
            } else {
                mText.setText(listSyncError.getLocalizedMessage());
            }
        }
    }

    // Group 0 is the header, group 1 the fans and group 2 the status footer.
    private class FanListAdapter extends GroupedAdapter<FanViewHolderBase> {
        /**
         * 3 matches the three groups that the switches below handle.
         */
        @Override public int getTotalChildCount() {
            return 3;
        }

        @Override public int getChildCount(int groupIndex) {
            switch (groupIndex) {
                case 0: return 1;
                // With a null list the fan group has no rows, so only the header and the spinner
                // footer show.
                case 1: return fans == null ? 0 : fans.size();
                default: return 1;
            }
        }

        /**
         * The view type is the layout resource id itself, so onCreateViewHolder can inflate it
         * directly and switch on it.
         */
        @Override public int getChildItemViewType(int groupIndex, int childIndex) {
            switch (groupIndex) {
                case 0: return R.layout.fan_list_header;
                case 1: return R.layout.fan_list_item;
                // While fans is null the footer is a spinner. That layout has no matching case in
                // onCreateViewHolder and gets the base holder, which is why onBindChildViewHolder binds
                // the footer only when fans is non-null.
                default: return (fans == null ?
                    R.layout.list_item_spinny :
                    R.layout.list_item_status_text);
            }
        }

        /**
         * The casts depend on onCreateViewHolder returning the matching holder class for each
         * layout that getChildItemViewType picks.
         */
        @Override public void onBindChildViewHolder(FanViewHolderBase holder, int groupIndex, int childIndex) {
            switch (groupIndex) {
                case 0:
                    HeaderHolder headerHolder = (HeaderHolder) holder;
                    headerHolder.bindHeader();
                    break;

                case 1:
                    assert fans != null;
                    // Within group 1, childIndex indexes the fan list directly.
                    final BandFans.ListFan fan = fans.get(childIndex);
                    ItemHolder itemHolder = (ItemHolder) holder;
                    itemHolder.bindItem(fan);
                    break;

                default:
                    if (fans != null) {
                        StatusFooterViewHolder statusFooterViewHolder = (StatusFooterViewHolder) holder;
                        statusFooterViewHolder.bindStatus();
                    }
                    break;
            }
        }

        /**
         * Any layout that has no case here, namely the spinner, gets a plain base holder.
         */
        @Override public FanViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            switch (viewType) {
                case R.layout.fan_list_header:
                    return new HeaderHolder(itemView);
                case R.layout.fan_list_item:
                    return new ItemHolder(itemView);
                case R.layout.list_item_status_text:
                    return new StatusFooterViewHolder(itemView);
            }
            return new FanViewHolderBase(itemView);
        }
    }
}
