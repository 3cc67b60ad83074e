/*
 * Lists the push notification types the logged-in user can turn on or off: a header row, one
 * switch row per type and, for users who can switch bands, a footer row. Each switch is set from
 * the current opt-in set and, when flipped, asks the shared push settings to subscribe or
 * unsubscribe that type. That request reports back through onSetOpt. On failure the fragment shows
 * a snackbar naming the type and rebinds every row, so each switch is reset from getOptIn.
 */
package com.mivevex.artistapp.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.ArtistPushNotifications;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.PushNotifications;
import com.google.android.material.snackbar.Snackbar;

public class PushNotificationsFragment extends BaseFragment {
    /**
     * Read once in onCreate; getChildCount consults it to decide whether the footer row appears.
     */
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = User.getLoggedInUser();
        if (user == null) {
            // this shouldn't happen
            getBaseActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getBaseActivity().setupToolbar(R.id.toolbar, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pushtyperow_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);

        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // A new adapter is made for each view creation; it holds no state and reads the settings
        // when it binds.
        recyclerView.setAdapter(new PushTypeRowRecyclerViewAdapter());

        return view;
    }

    public class PushTypeRowRecyclerViewAdapter extends GroupedAdapter
            implements PushNotifications.SetOptCallback {

        public PushTypeRowRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            // One holder type serves all three layouts; only setting rows use its switch.
            return new ViewHolder(view);
        }

        @Override
        public int getChildCount(int groupIndex) {
            switch (groupIndex) {
            case 0:
                // heading row
                return 1;
            case 1:
                // setting rows
                return ArtistPushNotifications.TYPES.length;
            case 2:
                // Example: a user who can switch bands sees 1 + TYPES.length + 1 rows; for any
                // other user the footer group is empty.
                return user.canSwitchBands() ? 1 : 0;
            default:
                throw new AssertionError("Invalid groupIndex " + groupIndex);
            }
        }

        @Override
        public int getTotalChildCount() {
            // Three is the group count, matching the indexes 0 to 2 the switches handle.
            return 3;
        }

        @Override
        public int getChildItemViewType(int groupIndex, int childIndex) {
            switch (groupIndex) {
            case 0:
                return R.layout.fragment_push_header_row;
            case 1:
                return R.layout.fragment_pushtyperow;
            case 2:
                return R.layout.fragment_push_footer_row;
            default:
                throw new AssertionError("Invalid groupIndex " + groupIndex);
            }
        }

        @Override
        public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int groupIndex,
                                           int childIndex) {
            bindViewHolder((ViewHolder)holder, groupIndex, childIndex);
        }

        public void bindViewHolder(ViewHolder holder, int groupIndex, int childIndex) {
            switch (groupIndex) {
            case 0:
                // heading row
                break;
            case 1:
                // childIndex stays within TYPES because getChildCount gave group 1 exactly
                // TYPES.length rows.
                final PushNotifications.PushType type = ArtistPushNotifications.TYPES[childIndex];
                final ArtistPushNotifications artistPushNotifications =
                        ArtistPushNotifications.getInstance();

                assert holder.mSwitch != null;
                holder.mSwitch.setText(getPushTypeLabel(type));
                // The old listener is detached before setChecked, so setting a recycled row's
                // state cannot fire a listener for the row's previous type and send a setOpt
                // request.
                holder.mSwitch.setOnCheckedChangeListener(null);
                holder.mSwitch.setChecked(artistPushNotifications.getOptIn().contains(type));
                // The listener captures the final locals type and artistPushNotifications, so each
                // switch changes only its own type.
                holder.mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The adapter itself is the callback, so the outcome of each request comes
                        // back to onSetOpt.
                        artistPushNotifications.setOpt(type, isChecked,
                                PushTypeRowRecyclerViewAdapter.this);
                    }
                });
                break;
            case 2:
                // footer row
                break;
            default:
                throw new AssertionError("Invalid groupIndex " + groupIndex);
            }
        }

        @Override
        public void onSetOpt(PushNotifications.PushType type, boolean subscribe, Throwable err) {
            View view = getView();
            // Success needs no action because the switch already shows the new state; a failure is
            // ignored once the view is gone.
            if ((view != null) && (err != null)) {
                String pushTypeLabel = getPushTypeLabel(type);
                // The type's label fills the template, for example the merch sale label when a
                // MerchSale change fails.
                String errStr = getString(R.string.push_opt_update_error_template,
                        new Object[]{ pushTypeLabel });
                Snackbar.make(view, errStr, Snackbar.LENGTH_LONG).show();
                // Rebinding every row resets the failed switch from getOptIn, with its listener
                // detached while setChecked runs.
                notifyDataSetChanged();
            }
        }

        private String getPushTypeLabel(PushNotifications.PushType type) {
            // Each type maps to its string resource; a type in TYPES without a case here throws
            // AssertionError when its row binds.
            switch (type) {
            case DigitalSale:
                return getString(R.string.digital_sale_push_type);
            case MerchSale:
                return getString(R.string.merch_sale_push_type);
            case LowInventory:
                return getString(R.string.low_inventory_push_type);
            case NewFollower:
                return getString(R.string.new_follower_push_type);
            case NewSubscriber:
                return getString(R.string.new_subscriber_push_type);
            case NewComment:
                return getString(R.string.new_comment_push_type);
            default:
                throw new AssertionError("Unknown PushType: " + type);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.push_type_switch)
            Switch mSwitch;
            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
            }
        }
    }
}
