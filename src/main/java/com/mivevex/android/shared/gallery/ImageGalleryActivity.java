/*
 * Shows a swipeable set of images, identified by ImageIds passed through an intent, and returns
 * the user's delete or replace choice to the caller. Callers build the intent with createIntent or
 * createSingleImageIntent, which store the ids as strings. onCreate parses the strings back,
 * connects the pager to the adapter and the dot indicator, and moves to the start index. A page
 * listener keeps currentPage up to date, so delete (after a confirmation dialog) and replace can
 * return that index in the result with RESULT_DELETE or RESULT_REPLACE before finishing.
 */
package com.mivevex.android.shared.gallery;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;


import com.mivevex.android.shared.BaseActivity;
import com.mivevex.shared.image.ImageId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * View for showing a set of images with swipeable ViewPager and optional delete/replace actions.
 */
public class ImageGalleryActivity extends BaseActivity {
  /**
   * Extra keys that createIntent writes and onCreate reads; both sides must use the same
   * constants.
   */
  private static final String INTENT_TITLE = "com.mivevex.title";
  private static final String INTENT_IMAGE_IDS = "com.mivevex.imageIds";
  private static final String INTENT_START_INDEX = "com.mivevex.startIndex";
  private static final String INTENT_SHOW_DELETE = "com.mivevex.showDeleteButton";
  private static final String INTENT_SHOW_REPLACE = "com.mivevex.showReplaceButton";
  private static final String INTENT_RESULT_SELECTION = "com.mivevex.selectedIndex";

  /**
   * Both codes start at RESULT_FIRST_USER, so they cannot collide with the standard OK or canceled
   * codes.
   */
  public static final int RESULT_DELETE = RESULT_FIRST_USER;
  public static final int RESULT_REPLACE = RESULT_FIRST_USER + 1;

  @BindView(R.id.gallery) ViewPager mGallery;
  @BindView(R.id.pageIndicator) CircleViewPagerIndicator mPageIndicator;
  @BindView(R.id.title) TextView mTitleView;
  @BindView(R.id.deleteButton) Button mDeleteButton;
  @BindView(R.id.replaceButton) Button mReplaceButton;

  /**
   * Page index reported in the result; the page listener updates it, and it stays 0 until a
   * selection is reported.
   */
  private int currentPage;

  /** Creates an intent for viewing a single image */
  public static Intent createSingleImageIntent(Context context, String title, ImageId imageId,
                                         boolean showDeleteButton, boolean showReplaceButton) {
    return createIntent(context, title, Collections.singletonList(imageId), 0,
            showDeleteButton, showReplaceButton);
  }

  public static Intent createIntent(Context context, String title, List<ImageId> imageIds,
                                  int startIndex, boolean showDeleteButton,
                                  boolean showReplaceButton) {
    Intent intent = new Intent(context, ImageGalleryActivity.class);
    intent.putExtra(INTENT_TITLE, title);
    // Each ImageId is stored as its toString form because onCreate rebuilds it with ImageId.parse,
    // so the two must round-trip.
    ArrayList<String> ids = new ArrayList<>(imageIds.size());
    for (ImageId id : imageIds) {
      ids.add(id.toString());
    }
    intent.putStringArrayListExtra(INTENT_IMAGE_IDS, ids);
    intent.putExtra(INTENT_START_INDEX, startIndex);
    intent.putExtra(INTENT_SHOW_DELETE, showDeleteButton);
    intent.putExtra(INTENT_SHOW_REPLACE, showReplaceButton);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.image_gallery);
    // Fills the @BindView fields and click handlers; it must run after setContentView and before
    // any bound field is used.
    ButterKnife.bind(this);

    // The indicator redraws its dots on page changes, while the second listener keeps currentPage
    // in step for the result.
    mGallery.addOnPageChangeListener(mPageIndicator);
    mGallery.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        currentPage = position;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    mGallery.setPageMargin(getPageMarginPx());

    ImageGalleryPagerAdapter pagerAdapter = new ImageGalleryPagerAdapter();
    mGallery.setAdapter(pagerAdapter);
    // The indicator observes the adapter before setImageIds runs, so the resulting
    // notifyDataSetChanged already hides the dots for a single image.
    mPageIndicator.setPagerAdapter(pagerAdapter);

    Intent intent = getIntent();
    // createIntent always puts this list; an intent built without it would give null and fail at
    // size().
    List<String> id_strings = getIntent().getStringArrayListExtra(INTENT_IMAGE_IDS);
    List<ImageId> ids = new ArrayList<>(id_strings.size());
    for (String id_string : id_strings) {
      ids.add(ImageId.parse(id_string));
    }
    pagerAdapter.setImageIds(ids);
    // Ids are set first so the pager has pages to move to.
    mGallery.setCurrentItem(intent.getIntExtra(INTENT_START_INDEX, 0));
    mTitleView.setText(intent.getStringExtra(INTENT_TITLE));
    // An absent flag defaults to false, so the button is removed from the layout (GONE).
    mDeleteButton.setVisibility(
            intent.getBooleanExtra(INTENT_SHOW_DELETE, false) ? View.VISIBLE : View.GONE);
    mReplaceButton.setVisibility(
            intent.getBooleanExtra(INTENT_SHOW_REPLACE, false) ? View.VISIBLE : View.GONE);
  }

  @OnClick void onDeleteClick() {
    // Delete asks for confirmation first; the negative button has no listener, so it only closes
    // the dialog and the gallery stays open.
    new AlertDialog.Builder(this).setMessage(R.string.message)
      .setPositiveButton(R.string.positive, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Intent result = new Intent();
          // currentPage is read when the user confirms, so it is the page showing at that moment.
          result.putExtra(INTENT_RESULT_SELECTION, currentPage);
          setResult(RESULT_DELETE, result);
          finish();
        }
      })
      .setNegativeButton(R.string.negative, null)
      .create().show();
  }

  /**
   * Replace finishes at once, without a confirmation dialog.
   */
  @OnClick void onReplaceClick() {
    Intent result = new Intent();
    result.putExtra(INTENT_RESULT_SELECTION, currentPage);
    setResult(RESULT_REPLACE, result);
    finish();
  }

  private int getPageMarginPx() {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Converts 10dp to pixels, rounding to nearest; at density 1.75 this is 17.5 + 0.5 = 18.
    return (int)((10 * metrics.density) + 0.5f);
  }
}
