/*
 * Shows one supporter's details as rows of a single RecyclerView: an optional banner, a header
 * with profile and purchase totals, one row per purchase, and a footer link. onResume() asks the
 * selected band's fan data to load details by fan id or buyer email, and a spinner shows until
 * onSupporterDeets() either stores the result and refreshes the adapter or shows an error dialog.
 * The adapter works out its row layout from the held details on each call, and getItemCount() sets
 * the banner flag that getItemViewType() and bindHolder() use to shift positions. The banner
 * bitmap and its image request live on the fragment, so rebinding the banner row can reuse a
 * finished image. Click handlers open the profile image in a gallery, start a direct message or an
 * email, or ask another app to show the fan.
 */
package com.mivevex.artistapp.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import decoration.DividerItemDecoration;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.gallery.ImageGalleryActivity;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandFans.GiftType;
import com.mivevex.artistapp.data.BandFans.Purchase;
import com.mivevex.artistapp.data.BandFans.SupporterDeets;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.image.ImageRequest;
import com.mivevex.shared.image.ImageSpec;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.DateUtils;

import java.util.Date;

public class SupporterFragment extends BaseFragment implements BandFans.SupporterDeetsCallback {

    /**
     * Argument keys. onResume() reads the fan id and buyer email through them.
     */
    static public String FAN_ID_EXTRA = "fan_id";
    static public String BUYER_EMAIL_EXTRA = "buyer_email";
    static public String IMAGE_ID_EXTRA = "image_id";

    /**
     * Created in onCreateView(). setSupporterDeets() calls into it, so details must not arrive
     * before the view exists.
     */
    private SupporterAdapter adapter;
    /**
     * Null until a load succeeds. The adapter and every click handler read it, and onResume()
     * starts a load only while it is null.
     */
    private SupporterDeets supporterDeets;
    /**
     * Shared by banner binds. loadBanner() compares its spec to decide whether the cached bitmap
     * can be reused, and cancels it before starting another request.
     */
    private ImageRequest imageLoader;
    /**
     * Last complete banner image, kept so that a rebind with the same spec needs no new request.
     */
    private Bitmap bannerBitmap;
    /**
     * Found in onCreateView(); the spinner helpers assert that it is present.
     */
    private ModalSpinnyView spinnyView;

    private static final BCLog LOG = BCLog.UI;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View ret = inflater.inflate(R.layout.supporter_fragment, container, false);

        final RecyclerView recyclerView = ret.findViewById(R.id.recycler);
        // Vertical list with a divider drawable between rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(inflater.getContext(), R.drawable.shared_divider));

        adapter = new SupporterAdapter();
        recyclerView.setAdapter(adapter);

        // The cancel button may be absent from the layout; a null lookup simply leaves no handler
        // attached.
        final Button btn = ret.findViewById(R.id.shared_cancel_button);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Behaves like the system back key for the host activity.
                    getActivity().onBackPressed();
                }
            });
        }

        spinnyView = ret.findViewById(R.id.spinny);

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getBaseActivity().setupToolbar(R.id.toolbar, true);
    }

    /**
     * Stores new details and redraws every row; the adapter recomputes its count and banner flag
     * from them. The details must be non-null, because both log lines call methods on them.
     */
    public void setSupporterDeets(SupporterDeets supporterDeets) {
        this.supporterDeets = supporterDeets;
        adapter.notifyDataSetChanged();
        LOG.debug("setSupporter deets:", supporterDeets);
        LOG.debug("setSupporter purchases: ", supporterDeets.getPurchases());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loading runs only while no details are held. A failed load leaves them null, so the next
        // onResume() tries again.
        if (supporterDeets == null) {
            // Shown before the request is made; onSupporterDeets() hides it whatever the outcome.
            showSpinner(true);
            // Bundle.getLong returns 0 for a missing key, which fails the fanId > 0 test and falls
            // through to the email.
            long fanId = getArguments().getLong(FAN_ID_EXTRA);
            String buyerEmail = getArguments().getString(BUYER_EMAIL_EXTRA);

            // Assumes a logged-in user who has a band selected.
            Band curBand = User.getLoggedInSelectedBand();
            assert (curBand != null);
            // A positive fan id wins when both values are given; for example, fan id 42 together
            // with an email loads by fan id.
            if (fanId > 0) {
                curBand.getFans().loadFanDeets(fanId, this);
            } else if (buyerEmail != null) {
                curBand.getFans().loadBuyerDeets(buyerEmail, this);
            } else {
                // Having neither argument set is treated as a programming error and crashes the
                // fragment.
                throw new AssertionError("Must specify fan id or buyer email");
            }
        }
    }

    @Override
    public void onSupporterDeets(BandFans.SupporterDeets deets, Throwable error) {
        // Hidden first, so the spinner never stays up after a result arrives.
        hideSpinner(true);
        if (error != null) {
            showError(error);
        } else {
            setSupporterDeets(deets);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showSpinner(boolean animate) {
        assert spinnyView != null;
        spinnyView.show(animate);
    }

    private void hideSpinner(boolean animate) {
        assert spinnyView != null;
        spinnyView.hide(animate);
    }

    private void showError(Throwable error) {
        // Skipped while the fragment is not resumed, so a failure that arrives after the user
        // leaves shows no dialog. The details stay null, and the next onResume() loads again.
        if (!isResumed()) {
            return;
        }
        // An instant hide, following the animated hide that onSupporterDeets() already began.
        hideSpinner(false);
        // The dialog's only button just dismisses it.
        new AlertDialog.Builder(getContext())
            .setTitle("Error Saving")
            .setMessage(error.getLocalizedMessage())
            .setPositiveButton(R.string.shared_ok_capital, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create()
            .show();
    }

    /**
     * Common base so that bindHolder() can take a single type for all four kinds of row.
     */
    private class SupporterViewHolder extends RecyclerView.ViewHolder {
        SupporterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Banner row. Its bitmap cache and request are stored on the fragment rather than on the
     * holder, so a recreated holder can still reuse a finished image.
     */
    private class BannerHolder extends SupporterViewHolder implements ImageRequest.ImageRequestCallback {
        ImageView bannerView;
        /**
         * Banner height in dp; applyBannerBitmap() turns it into pixels using the display density.
         */
        int bannerHeightDp = 45;

        BannerHolder(View itemView) {
            super(itemView);
            bannerView = itemView.findViewById(R.id.banner);

        }

        /**
         * Reuses the cached bitmap only when the current request has the same spec and a complete
         * image exists. Otherwise it cancels any running request and starts a new one for the
         * original-size image, with this holder as the callback.
         */
        void loadBanner(ImageId headerImageId) {
            ImageSpec spec = ImageSpec.ofOriginal(headerImageId);
            if (imageLoader != null && spec.equals(imageLoader.getSpec()) && bannerBitmap != null) {
                onComplete(bannerBitmap);
            } else {
                if (imageLoader != null) {
                    imageLoader.cancel();
                }
                imageLoader = new ImageRequest(spec, this);
                imageLoader.start();
            }
        }

        @Override
        public void onPartial(Object partialResult) {
            // Partial images are drawn as they arrive but are not cached, so only onComplete()
            // makes a bitmap reusable.
            applyBannerBitmap((Bitmap) partialResult);
        }

        @Override
        public void onComplete(Object result) {
            bannerBitmap = (Bitmap) result;
            applyBannerBitmap((Bitmap) result);
        }

        @Override
        public void onError(Throwable error) {
            // Clears the banner and drops the request, so the next bind starts a fresh one instead
            // of reusing a failed request.
            bannerView.setImageBitmap(null);
            imageLoader = null;
        }

        /**
         * Either tiles the bitmap or shows it directly, depending on how its aspect ratio compares
         * with that of a banner as wide as the screen.
         */
        void applyBannerBitmap(Bitmap bitmap) {
            Context context = getContext();
            // Results can arrive after the fragment has lost its context or view; in that case
            // nothing is drawn.
            if (context == null || getView() == null) {
                return;
            }

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // The banner width is taken as the full display width, not the view's measured width.
            int viewWidth = point.x;
            // For example, 45 dp at density 2.0 gives 90 px.
            int viewHeight = (int) (bannerHeightDp * metrics.density);

            float bitmapAspect = ((float) bitmapWidth) / ((float) bitmapHeight);
            float viewAspect = ((float) viewWidth) / ((float) viewHeight);

            // Example: a 300x200 bitmap has aspect 1.5, while a 1080x90 banner has aspect 12, so
            // this branch tiles.
            if (bitmapAspect < viewAspect) {
                // Bitmap is narrow & we are wide, let's tile it horizontally

                float destWidth = bitmapAspect * (float) viewHeight;
                // Each tile is scaled to the banner height while keeping its aspect ratio: 1.5 ×
                // 90 = 135 px wide.
                float destHeight = viewHeight;

                LOG.debug("image size", bitmapWidth, bitmapHeight, "view size", viewWidth, viewHeight, "dest size", destWidth, destHeight, "image aspect", bitmapAspect, "view aspect", viewAspect);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) destWidth, (int) destHeight, true);
                BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), scaledBitmap);
                bgDrawable.setTileModeX(Shader.TileMode.REPEAT);

                // Rounds up to the number of tiles that covers the width: (1080 − 1) / 135 is
                // 7.99, which truncates to 7, plus 1 gives 8. Subtracting 1 first means an exact
                // fit gets no spare tile.
                int adjustedTileCount = (int) ((float) (viewWidth - 1) / destWidth) + 1;

                // It the calculated tile count is even, bump it up to be odd so we get the middle one.
                if (adjustedTileCount % 2 == 0) {
                    // Continuing the example, 8 becomes 9.
                    adjustedTileCount += 1;
                    LOG.debug("adjusted tile count", adjustedTileCount);
                } else {
                    LOG.debug("unadjusted tile count", adjustedTileCount);
                }

                // 9 × 135 = 1215 px, which is wider than the 1080 px screen.
                int adjustedTotalWidth = (int) (adjustedTileCount * destWidth);

                ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
                // The margin is applied only when the banner sits in a RelativeLayout; otherwise
                // the strip starts at the left edge.
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layoutParams;
                    // A negative margin centres the strip: (1080 − 1215) / 2 = −67 px, which
                    // splits the overhang between both edges and puts the middle tile at the
                    // screen centre.
                    rlp.leftMargin = (viewWidth - adjustedTotalWidth) / 2;
                    LOG.debug("new left margin", rlp.leftMargin, "old layout width", rlp.width);
                    bannerView.setLayoutParams(rlp);
                }
                // The image is cleared so that only the tiled background shows.
                bannerView.setImageBitmap(null);
                bannerView.setBackground(bgDrawable);
            } else {
                // A bitmap whose aspect is at least the banner's is shown as the view's own image.
                // The margin and background are reset because an earlier tiled draw may have set
                // them on this view.
                ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) layoutParams;
                    rlp.leftMargin = 0;
                    bannerView.setLayoutParams(rlp);
                }
                bannerView.setBackground(null);
                bannerView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The fields are package-visible so that the Butterknife binding can assign them when the
     * constructor calls bind().
     */
    class HeaderHolder extends SupporterViewHolder {
        @BindView(R.id.image)
        BCImageView mImageView;

        @BindView(R.id.name)
        TextView mNameView;

        @BindView(R.id.location)
        TextView mLocationView;

        @BindView(R.id.since)
        TextView mSinceView;

        @BindView(R.id.subscriber_badge)
        View mSubscriberBadge;

        @BindView(R.id.send_message)
        Button mSendMessage;

        @BindView(R.id.does_not_follow_you)
        TextView mDoesNotFollowYou;

        @BindView(R.id.purchase_total)
        TextView mTotalView;

        @BindView(R.id.purchase_count)
        TextView mCountView;

        @BindView(R.id.purchase_count_label)
        TextView mCountLabelView;

        HeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }

        /**
         * The binding class attaches this method to the image view's click.
         */
        @OnClick
        void onImageClick() {
            openGallery();
        }

        /**
         * The binding class attaches this method to the send-message button's click.
         */
        @OnClick
        void onSendMessageClick() {
            sendMessage();
        }

        /**
         * Every view's text and visibility is set in both directions, because a recycled holder
         * may still show the previous supporter.
         */
        void bind(SupporterDeets deets) {
            mImageView.setImageId(deets.getImageId());
            mNameView.setText(deets.getName());
            String location = deets.getLocation();
            // The location row is hidden when there is no location; the text is still set, which
            // blanks it.
            mLocationView.setVisibility(location != null ? View.VISIBLE : View.GONE);
            mLocationView.setText(location);

            Date followDate = deets.getFollowDate();
            // Without a follow date the text is cleared rather than the view being hidden.
            String since = "";
            if (followDate != null) {
                String relDate =
                    DateUtils.formatRelativeDate(followDate, DateUtils.mediumDateFormat);
                since = getString(R.string.supporter_follower_since, relDate);
            }
            mSinceView.setText(since);

            Date subscribeDate = deets.getSubscribeDate();
            // The badge shows only when a subscribe date exists.
            mSubscriberBadge.setVisibility(subscribeDate != null ? View.VISIBLE : View.GONE);

            // The button and the does-not-follow note are mutually exclusive: an email shows the
            // button and hides the note, and no email does the reverse.
            mSendMessage.setVisibility(deets.getEmail() != null ? View.VISIBLE : View.GONE);

            mDoesNotFollowYou.setText(getString(R.string.does_not_follow_you, deets.getName()));
            mDoesNotFollowYou.setVisibility(deets.getEmail() != null ? View.GONE : View.VISIBLE);

            // The total is shown through its toString(), so any currency formatting comes from
            // that type.
            String total = deets.getPurchaseTotal().toString();
            mTotalView.setText(total);

            // The count drives both the localized number and the plural label; for example, a
            // count of 1 picks the singular quantity string.
            int count = deets.getPurchases().size();
            mCountView.setText(Platform.getLocalizer().formatNumber(count));
            mCountLabelView.setText(getResources().getQuantityString(R.plurals.supporter_purchases, count));
        }
    }

    /**
     * Purchase row; its fields are filled by the Butterknife binding in the constructor.
     */
    class PurchaseItemHolder extends SupporterViewHolder {
        @BindView(R.id.tralbum_image)
        BCImageView mTralbumImage;

        @BindView(R.id.merch_image)
        BCImageView mMerchImage;

        @BindView(R.id.subscription_image)
        ImageView mSubscriptionImage;

        @BindView(R.id.discog_item)
        View mDiscogItem;

        @BindView(R.id.discog_image)
        BCImageView mDiscogImage;

        @BindView(R.id.title)
        TextView mTitleView;

        @BindView(R.id.option)
        TextView mOptionView;

        @BindView(R.id.purchase)
        TextView mPurchaseView;

        @BindView(R.id.quantity)
        TextView mQuantityView;

        PurchaseItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * For each item type, exactly one of the merch, tralbum, subscription and discog areas
         * stays visible. The others are hidden and their images cleared, so a recycled row shows
         * no leftover image.
         */
        void bindPurchase(Purchase purchase) {
            switch (purchase.getItemType()) {
                case Package:
                    mMerchImage.setImageId(purchase.getImageId());
                    mMerchImage.setVisibility(View.VISIBLE);
                    mTralbumImage.clearImage();
                    mTralbumImage.setVisibility(View.GONE);
                    mSubscriptionImage.setVisibility(View.GONE);
                    mSubscriptionImage.setImageBitmap(null);
                    mDiscogItem.setVisibility(View.GONE);
                    mDiscogImage.clearImage();
                    break;
                case Subscription:
                    mSubscriptionImage.setVisibility(View.VISIBLE);
                    mMerchImage.clearImage();
                    mMerchImage.setVisibility(View.GONE);
                    mTralbumImage.clearImage();
                    mTralbumImage.setVisibility(View.GONE);
                    mDiscogItem.setVisibility(View.GONE);
                    mDiscogImage.clearImage();
                    break;
                // For bundles, the discog container's visibility is toggled while its image is
                // loaded.
                case Bundle:
                    mDiscogItem.setVisibility(View.VISIBLE);
                    mDiscogImage.setImageId(purchase.getImageId());
                    mMerchImage.clearImage();
                    mMerchImage.setVisibility(View.GONE);
                    mTralbumImage.clearImage();
                    mTralbumImage.setVisibility(View.GONE);
                    mSubscriptionImage.setVisibility(View.GONE);
                    mSubscriptionImage.setImageBitmap(null);
                    break;
                // Any other item type uses the tralbum image.
                default:
                    mTralbumImage.setImageId(purchase.getImageId());
                    mTralbumImage.setVisibility(View.VISIBLE);

                    mMerchImage.clearImage();
                    mMerchImage.setVisibility(View.GONE);
                    mSubscriptionImage.setVisibility(View.GONE);
                    mSubscriptionImage.setImageBitmap(null);
                    mDiscogItem.setVisibility(View.GONE);
                    mDiscogImage.clearImage();
                    break;
            }
            mTitleView.setText(purchase.getTitle());

            // The quantity shows only when it is above 1; a single item hides it.
            if (purchase.getQuantity() > 1) {
                mQuantityView.setText(getString(R.string.quantity_x, purchase.getQuantity()));
                mQuantityView.setVisibility(View.VISIBLE);
            } else {
                mQuantityView.setVisibility(View.GONE);
            }

            // The option line appears only when the purchase has an option.
            if (purchase.getOption() != null) {
                mOptionView.setText(getString(R.string.option_colon, purchase.getOption()));
                mOptionView.setVisibility(View.VISIBLE);
            } else {
                mOptionView.setVisibility(View.GONE);
            }

            // The date and price are formatted once here and fed into whichever detail string
            // applies below.
            String purchaseDate = DateUtils.mediumDateFormat.format(purchase.getDate());
            String price = purchase.getTotalPrice().toString();

            CharSequence result;

            GiftType giftType = purchase.getGiftType();
            // A plain purchase gets a plain string; a gift gets a spannable one with a gift icon.
            if (giftType == null) {
                result = getString(R.string.supporter_purchase_details, purchaseDate, price);
            } else {
                // The icon span covers the first character of the chosen string and is drawn in
                // place of that character.
                ImageSpan icon = new ImageSpan(itemView.getContext(), R.drawable.icon_gift_caption, ImageSpan.ALIGN_BOTTOM);
                // A received gift shows only the date; a sent gift also shows the price.
                if (giftType == GiftType.Recipient) {
                    result = new SpannableString(getString(R.string.supporter_gift_received_details, purchaseDate));
                } else {
                    result = new SpannableString(getString(R.string.supporter_gift_sent_details, purchaseDate, price));
                }
                ((SpannableString) result).setSpan(icon, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            mPurchaseView.setText(result);

        }
    }

    /**
     * Footer row with a link to open the fan elsewhere.
     */
    private class FooterHolder extends SupporterViewHolder {
        TextView fanView;

        FooterHolder(View itemView) {
            super(itemView);

            fanView = itemView.findViewById(R.id.view_fan);
            fanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFanInApp();
                }
            });
        }

        /**
         * The link shows only when the details carry a fan id, which is the same condition
         * openFanInApp() checks.
         */
        void bind(SupporterDeets deets) {
            fanView.setVisibility(deets.getFanId() != null ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Row order is an optional banner, then the header, one row per purchase, and the footer.
     * Layout ids double as view types, so createHolder() and bindHolder() switch on the same
     * values.
     */
    private class SupporterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Set by getItemCount() according to whether a header image exists. getItemViewType() and
         * bindHolder() read it, so they depend on a count having been taken for the current
         * details.
         */
        boolean hasBanner = false;

        @Override
        public int getItemViewType(int position) {
            if (hasBanner) {
                if (position == 0) {
                    return R.layout.supporter_banner_view;
                } else {
                    // Shifts past the banner so the remaining rows are numbered as if it were
                    // absent.
                    position--;
                }
            }

            if (position == 0) {
                return R.layout.supporter_header_view;
            } else if (position > 0 && position <= supporterDeets.getPurchases().size()) {
                return R.layout.supporter_purchaseitem_view;
            } else { // Footer should probably be last
                return R.layout.supporter_footer_view;
            }
        }

        @Override
        public int getItemCount() {
            // There are no rows until details arrive, so the list stays empty while loading.
            if (supporterDeets == null) {
                return 0;
            }
            // The header and footer are always present, so the count is 2 plus the purchases, plus
            // 1 for a banner: 3 purchases with a header image give 6 rows.
            int ret = 2 + supporterDeets.getPurchases().size();
            if (supporterDeets.getHeaderImageId() != null) {
                ret += 1;
                hasBanner = true;
            } else {
                hasBanner = false;
            }
            return ret;
        }

        /**
         * Inflates the layout whose id is the view type and wraps it in the matching holder; any
         * other type yields null.
         */
        public SupporterViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == R.layout.supporter_banner_view) {
                return new BannerHolder(
                    inflater.inflate(R.layout.supporter_banner_view, parent, false));
            } else if (viewType == R.layout.supporter_header_view) {
                return new HeaderHolder(
                    inflater.inflate(R.layout.supporter_header_view, parent, false));
            } else if (viewType == R.layout.supporter_purchaseitem_view) {
                return new PurchaseItemHolder(
                    inflater.inflate(R.layout.supporter_purchaseitem_view, parent, false));
            } else if (viewType == R.layout.supporter_footer_view) {
                return new FooterHolder(
                    inflater.inflate(R.layout.supporter_footer_view, parent, false));
            }
            return null;
        }

        public void bindHolder(SupporterViewHolder holder, int position) {
            if (supporterDeets == null) {
                return;
            }

            if (hasBanner) {
                if (position == 0) {
                    // Each row binds only when the holder has the matching class; a mismatched
                    // holder is left as it is.
                    if (holder instanceof BannerHolder && supporterDeets.getHeaderImageId() != null) {
                        BannerHolder bannerHolder = (BannerHolder) holder;
                        bannerHolder.loadBanner(supporterDeets.getHeaderImageId());
                    }
                } else {
                    position--;
                }
            }

            if (position == 0) {
                if (holder instanceof HeaderHolder) {
                    HeaderHolder headerHolder = (HeaderHolder) holder;
                    headerHolder.bind(supporterDeets);
                }
            } else if (position > 0 && position <= supporterDeets.getPurchases().size()) {
                if (holder instanceof PurchaseItemHolder) {
                    PurchaseItemHolder purchaseHolder = (PurchaseItemHolder) holder;
                    // After the banner shift, position 1 is the first purchase, so the list index
                    // is position − 1.
                    purchaseHolder.bindPurchase(supporterDeets.getPurchases().get(position - 1));
                }
            } else {
                if (holder instanceof FooterHolder) {
                    FooterHolder footerHolder = (FooterHolder) holder;
                    footerHolder.bind(supporterDeets);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder that createHolder() returns extends SupporterViewHolder, so this cast
            // succeeds.
            bindHolder((SupporterViewHolder) holder, position);
        }

    }

    /**
     * A fan id opens the in-app direct message; otherwise an email opens a mail app through a
     * SENDTO mailto: intent; with neither, the method only logs. Because the button is visible
     * only when an email exists, a supporter with both takes the in-app route.
     */
    private void sendMessage() {
        Long fanId = supporterDeets.getFanId();
        String email = supporterDeets.getEmail();

        if (fanId != null) {
            // send to fan id
            ArtistApp.getInstance().showDirectMessage(
                getActivity(), fanId, supporterDeets.getName(), supporterDeets.getImageId());
        } else if (email != null) {
            // send to email
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{supporterDeets.getEmail()});
            // Started only if some app can handle it, so a device without a mail app does nothing
            // instead of throwing ActivityNotFoundException.
            if (intent.resolveActivity(getBaseActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            LOG.warn("Messaging", supporterDeets, " not allowed");
        }
    }

    private void openGallery() {
        // There is no gallery to open without a profile image.
        if (supporterDeets.getImageId() == null) {
            return;
        }
        // Opens the profile image on its own in the shared gallery screen.
        Intent intent = ImageGalleryActivity.createSingleImageIntent(
            getContext(), getString(R.string.settings_gallery_label), supporterDeets.getImageId(), false, false);
        startActivity(intent);
    }

    /**
     * Records a metric, then asks another app to show the fan through a custom URI. The id travels
     * both in the URI and as an extra, and nothing opens if no app handles the intent.
     */
    private void openFanInApp() {
        Long fanId = supporterDeets.getFanId();
        if (fanId == null) {
            return;
        }
        Metrics.record(Metrics.EventType.FAN_OPEN_IN_FANAPP);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("x-bandcamp://show_fan?fan_id=" + fanId));
        intent.putExtra("fan_id", fanId);
        // NEW_TASK starts the handling app in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(getBaseActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

}
