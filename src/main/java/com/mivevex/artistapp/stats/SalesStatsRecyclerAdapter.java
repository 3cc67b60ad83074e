/*
 * Shows per-item sales statistics as expandable groups. An expanded item has a tralbum header, a
 * fees row for PACKAGE items only, a referers header, one row per referer and a closing separator.
 * getExpandedViewType counts these children, getChildItemViewType picks each one's layout resource
 * id, and bindRow fills the fields that layout holds. Header and fees rows toggle the group's
 * selection when tapped. A referer row with a URL opens it in whatever activity handles
 * ACTION_VIEW.
 */
package com.mivevex.artistapp.stats;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.TableBoxLayout;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.shared.data.Money;
import com.mivevex.shared.platform.Platform;

import java.net.URL;

class SalesStatsRecyclerAdapter extends SliceStatsAdapter {
    SalesStatsRecyclerAdapter(BandStats.Slice slice) {
        super(slice);
    }

    @Override
    void onSelectionChanged() {
        Metrics.record(Metrics.EventType.SALES_STATS_EXPAND_ITEM);
    }

    @Override
    protected int getExpandedViewType(int position) {
        ItemStats.Sales sales = selectPosition(position);

        int rows;
        ItemStats.SalesReferer[] referers = sales.getReferers();
        switch (sales.getType()) {
            case PACKAGE:
                rows = 3 /*tralbum, referers header, separator*/ + 1 /*deets*/;
                break;
            default:
                rows = 3 /*tralbum, referers header, separator*/;
        }
        rows += referers.length;
        return rows;
    }

    @Override
    public int getChildItemViewType(final int groupPosition, final int childPosition) {
        if (isExtraRow(groupPosition)) return R.layout.list_item_stats_placeholder;
        if (childPosition == getChildCount(groupPosition) - 1) return R.layout.list_item_stats_separator;

        ItemStats.Sales sales = selectPosition(groupPosition);
        switch (sales.getType()) {
            case PACKAGE:
                switch (childPosition) {
                    case 0: return R.layout.list_item_sales_stats_tralbum;
                    case 1: return R.layout.list_item_sales_stats_deets;
                    case 2: return R.layout.list_item_sales_stats_referers_header;
                    default: return R.layout.list_item_sales_stats_referer;
                }

            default:
                switch (childPosition) {
                    case 0: return R.layout.list_item_sales_stats_tralbum;
                    case 1: return R.layout.list_item_sales_stats_referers_header;
                    default: return R.layout.list_item_sales_stats_referer;
                }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder viewHolder, int position, int offset) {
        bindRow((ViewHolder) viewHolder, position, offset);
    }

    /**
     * position is the group index and offset the child index. The layout is recomputed from them,
     * so it must match what getChildItemViewType returned when the holder was created.
     */
    public void bindRow(ViewHolder viewHolder, final int position, final int offset) {
        if (isExtraRow(position)) {
            assert viewHolder.mSpinny != null;
            // Only the offset-0 extra row shows the spinner, and only while getItemStats() is
            // still null.
            viewHolder.mSpinny.setVisibility(getItemStats() == null && offset == 0 ? View.VISIBLE : View.GONE);
            return;
        }

        // Kept on the holder so that onClick can toggle this group.
        viewHolder.position = position;

        final boolean selected = position == getSelectedPosition();
        viewHolder.itemView.setSelected(selected);

        ItemStats.Sales sales = selectPosition(position);
        final int viewType = getChildItemViewType(position, offset);
        switch (viewType) {
            case R.layout.list_item_sales_stats_tralbum:
                viewHolder.bindAlbum(sales);

                assert viewHolder.mIndicatorThingie != null;
                viewHolder.mIndicatorThingie.setTextColor(
                        viewHolder.itemView.getContext().getResources().getColor(
                                selected ? R.color.lightgray : R.color.shared_bc_teal));
                break;

            case R.layout.list_item_sales_stats_deets:
                viewHolder.bindFees(sales);
                break;

            case R.layout.list_item_sales_stats_referer:
                // Referers start right after the referers header: offset 3 for a PACKAGE and 2
                // otherwise. Example: a non-package child at offset 4 binds referer index 2.
                final int refererOffset = offset - (sales.getType() == ItemStats.Type.PACKAGE ? 3 : 2);
                viewHolder.bindReferer(sales, refererOffset);
                break;

            case R.layout.list_item_stats_separator:
                assert viewHolder.mExtraPadding != null;
                // The separator's extra padding appears only under the expanded group.
                viewHolder.mExtraPadding.setVisibility(selected ? View.VISIBLE : View.GONE);
                break;
        }
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ViewHolder(v);
    }

    /**
     * One holder class serves every row layout, and fields absent from a row's layout stay null.
     * Unlike the play holder, clicks are switched on or off during each bind, because a recycled
     * referer row may gain or lose a URL.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.spinny) ProgressBar mSpinny;
        @BindView(R.id.extra_padding_when_expanded) View mExtraPadding;
        @BindView(R.id.art) BCImageView mArtView;
        @BindView(R.id.package_art) BCImageView mPackageArtView;
        @BindView(R.id.full_disco_backdrop) View mFullDiscoBackdrop;
        @BindView(R.id.title) TextView mTitleView;
        @BindView(R.id.artist) TextView mArtistView;
        @BindView(R.id.total_sales) TextView mTotalSalesView;
        @BindView(R.id.total_purchases) TextView mTotalPurchasesView;
        @BindView(R.id.total_purchases_caption) TextView mTotalPurchasesCaption;
        @BindView(R.id.indicator_thingie) TextView mIndicatorThingie;
        @BindView(R.id.tax) TextView mTaxView;
        @BindView(R.id.shipping) TextView mShippingView;
        @BindView(R.id.referer_host) TextView mRefererHostView;
        @BindView(R.id.referer_terms) TextView mRefererTermsView;

        /**
         * The URL opened by onClick. Binds that are not for a referer reset it to null.
         */
        URL refererUrl;

        private int position;
        public ViewHolder(final View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        /**
         * Disabling clears both the listener and clickability, so a referer row without a URL
         * ignores taps.
         */
        private void setClickEnabled(boolean enable) {
            if (enable) {
                itemView.setOnClickListener(this);
            } else {
                itemView.setOnClickListener(null);
            }
            itemView.setClickable(enable);
        }

        /**
         * Exactly one of the two art views is visible. The other becomes INVISIBLE, keeping its
         * layout space. The backdrop shows only for BUNDLE items.
         */
        private void bindAlbum(ItemStats.Sales sales) {
            mTitleView.setText(sales.getFullTitle());
            mArtistView.setText(itemView.getContext().getString(R.string.by_artist_template,
                    sales.getArtist()));
            mTotalSalesView.setText(sales.getSubtotal().toString());
            mTotalPurchasesView.setText(Platform.getLocalizer().formatCount(sales.getQuantity()));
            mTotalPurchasesCaption.setText(sales.getQuantity() == 1 ? R.string.purchase : R.string.purchases);

            if (sales.getType() == ItemStats.Type.PACKAGE) {
                mArtView.setVisibility(View.INVISIBLE);
                mPackageArtView.setVisibility(View.VISIBLE);
                mPackageArtView.setImageId(sales.getArtID());
            } else {
                mArtView.setVisibility(View.VISIBLE);
                mPackageArtView.setVisibility(View.INVISIBLE);
                mArtView.setImageId(sales.getArtID());
            }
            mFullDiscoBackdrop.setVisibility(sales.getType() == ItemStats.Type.BUNDLE ?
                    View.VISIBLE : View.INVISIBLE);

            refererUrl = null;
            setClickEnabled(true);
        }

        /**
         * Tax and shipping are shown with the Money values' toString, and the row stays tappable
         * so it toggles selection like the header.
         */
        private void bindFees(ItemStats.Sales sales) {
            mTaxView.setText(sales.getTax().toString());
            mShippingView.setText(sales.getShipping().toString());

            refererUrl = null;
            setClickEnabled(true);
        }

        /**
         * Here position is the referer index and hides the holder's group field. The
         * TableBoxLayout receives index and count shifted by one, so referer 0 of 3 is reported as
         * part 1 of 4.
         */
        private void bindReferer(ItemStats.Sales sales, final int position) {
            ItemStats.SalesReferer[] referers = sales.getReferers();
            ItemStats.SalesReferer thisReferer = referers[position];
            ((TableBoxLayout)itemView).setPartForPosition(position + 1, referers.length + 1);

            String path = thisReferer.getHost();
            String description = thisReferer.getTerms();
            // A null host replaces both the label and the terms with fallback strings.
            if (path == null) {
                path = itemView.getContext().getString(R.string.sales_stats_null_referer_label);
                description = itemView.getContext().getString(R.string.sales_stats_null_referer_hint);
            }
            // Numbered one-based, so referer 0 is shown as "1. ".
            mRefererHostView.setText((position + 1) + ". " + path);
            mRefererTermsView.setText(description);

            // The referer's subtotal is formatted in the item's currency.
            mTotalSalesView.setText(Money.format(thisReferer.getSubtotal(), sales.getCurrency()));
            mTotalPurchasesView.setText(
                    (thisReferer.getSales() == 1 ?
                        itemView.getContext().getString(R.string.one_purchase) :
                        itemView.getContext().getString(R.string.n_purchases_template,
                                Platform.getLocalizer().formatCount(thisReferer.getSales())))
            );

            refererUrl = thisReferer.getURL();
            setClickEnabled(refererUrl != null);
        }

        @Override
        public void onClick(View v) {
            // Holders without a referer host view toggle their group. Referer rows start the
            // intent only when an activity resolves it, because startActivity throws when no
            // activity can handle the intent.
            if (mRefererHostView == null) {
                SalesStatsRecyclerAdapter.this.toggleSelection(position);
            } else if (refererUrl != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(Uri.parse(refererUrl.toString()));
                if (intent.resolveActivity(v.getContext().getPackageManager()) != null) {
                    v.getContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * Casts entries of getItemStats() to Sales and throws AssertionError while stats are still
     * null.
     */
    private ItemStats.Sales selectPosition(int position) {
        if (getItemStats() == null)
            throw new AssertionError("Tried to get sales stats at index " + position + " before stats are available");
        return (ItemStats.Sales) getItemStats().get(position);
    }

}
