/*
 * Connects ImageGalleryActivity's fields and click handlers to its layout. The constructor looks
 * up each required view by id, casts it to the field's type, and attaches click listeners that
 * call onDeleteClick and onReplaceClick. unbind reverses this work by clearing the fields and
 * detaching the listeners.
 */
package com.mivevex.android.shared.gallery;

import com.mivevex.artistapp.R;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;


import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

public class ImageGalleryActivity_ViewBinding implements Unbinder {
  /**
   * Kept so unbind can clear the activity's fields; it becomes null once unbound.
   */
  private ImageGalleryActivity target;

  /**
   * The two button views are kept so unbind can remove their click listeners.
   */
  private View deleteButtonView;
  private View replaceButtonView;

  public ImageGalleryActivity_ViewBinding(ImageGalleryActivity target, View source) {
    this.target = target;

    View view;
    // Fails with an error naming the field in the quoted text if the id is missing from the layout
    // or has the wrong type.
    target.mGallery = Utils.findRequiredViewAsType(source, R.id.gallery, "field 'mGallery'", ViewPager.class);
    target.mPageIndicator = Utils.findRequiredViewAsType(source, R.id.pageIndicator, "field 'mPageIndicator'", CircleViewPagerIndicator.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.deleteButton, "field 'mDeleteButton' and method 'onDeleteClick'");
    target.mDeleteButton = Utils.castView(view, R.id.deleteButton, "field 'mDeleteButton'", Button.class);
    deleteButtonView = view;
    // A debouncing listener filters rapid repeated clicks before calling the activity's handler.
    view.setOnClickListener(new DebouncingOnClickListener(){
      @Override
      public void doClick(View v) {
        target.onDeleteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.replaceButton, "field 'mReplaceButton' and method 'onReplaceClick'");
    target.mReplaceButton = Utils.castView(view, R.id.replaceButton, "field 'mReplaceButton'", Button.class);
    replaceButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener(){
      @Override
      public void doClick(View v) {
        target.onReplaceClick();
      }
    });
  }

  @Override
  public void unbind() {
    ImageGalleryActivity target = this.target;
    // A second call to unbind returns here and does nothing.
    if (target == null) {
      return;
    }
    this.target = null;

    target.mGallery = null;
    target.mPageIndicator = null;
    target.mTitleView = null;
    target.mDeleteButton = null;
    target.mReplaceButton = null;

    // Detaching the listeners stops the views from keeping the old activity reachable.
    deleteButtonView.setOnClickListener(null);
    deleteButtonView = null;
    replaceButtonView.setOnClickListener(null);
    replaceButtonView = null;
  }
}
