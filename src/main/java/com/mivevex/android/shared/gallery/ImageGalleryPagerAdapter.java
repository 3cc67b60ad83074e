/*
 * Supplies ViewPager pages, inflating one item view per ImageId with a loading spinner and a
 * BCPhotoView given that id. Each page's key object is its view, so isViewFromObject compares the
 * two directly. setImageIds replaces the list and notifies observers, which include the pager and
 * the dot indicator. finishUpdate resets the zoom of every attached page to its minimum after each
 * pager update.
 */
package com.mivevex.android.shared.gallery;

import com.mivevex.artistapp.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;


import com.mivevex.android.shared.BCPhotoView;
import com.mivevex.shared.image.ImageId;

import java.util.Collections;
import java.util.List;

/*
 * Adapter for ViewPager list of images.
 */
class ImageGalleryPagerAdapter extends PagerAdapter {

  /**
   * Starts empty, so getCount returns 0 before setImageIds is called.
   */
  private List<ImageId> imageIds = Collections.emptyList();

  /**
   * The given list is stored as is, not copied.
   */
  void setImageIds(List<ImageId> imageIds) {
    this.imageIds = imageIds;
    notifyDataSetChanged();
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View view = LayoutInflater.from(container.getContext())
            .inflate(R.layout.image_gallery_item, container, false);
    BCPhotoView image = view.findViewById(R.id.photoView);
    View spinner = view.findViewById(R.id.loading);
    // The spinner is made visible on every newly created page.
    spinner.setVisibility(View.VISIBLE);
    image.setImageId(imageIds.get(position));
    // The page has to be added to the container here because the pager only receives the returned
    // object.
    container.addView(view);
    return view;
  }

  @Override
  public int getCount() {
    return imageIds.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  // resets the zoom of every page
  @Override
  public void finishUpdate(ViewGroup container) {
    super.finishUpdate(container);
    // Each child is expected to contain an R.id.photoView, since its scale is reset without a null
    // check.
    int views = container.getChildCount();
    for (int i = 0; i < views; ++i) {
      View child = container.getChildAt(i);
      BCPhotoView photoView = child.findViewById(R.id.photoView);
      photoView.setScale(photoView.getMinimumScale());
    }
  }
}
