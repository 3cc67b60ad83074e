package com.mivevex.android.shared.gallery;

import binding.ClickCallback;
import binding.ViewFinder;

import res.AppResources;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

public class ImageGalleryActivity_ViewBinding implements Unbinder {
  private ImageGalleryActivity target;

  private View deleteButtonView;
  private View replaceButtonView;

  /**
   * Fills the target's bound fields from source and wires both buttons to the target's click
   * methods. The layout must already be set on source.
   */
  public ImageGalleryActivity_ViewBinding(ImageGalleryActivity target, View source) {
    this.target = target;

    View view;
    target.mGallery = ViewFinder.findRequiredViewAsType(source, AppResources.Id.gallery, "field 'mGallery'", ViewPager.class);
    target.mPageIndicator = ViewFinder.findRequiredViewAsType(source, AppResources.Id.pageIndicator, "field 'mPageIndicator'", CircleViewPagerIndicator.class);
    target.mTitleView = ViewFinder.findRequiredViewAsType(source, AppResources.Id.title, "field 'mTitleView'", TextView.class);
    // Looked up once as a plain View, so the same instance becomes mDeleteButton, receives the
    // click listener and is kept in deleteButtonView.
    view = ViewFinder.findRequiredView(source, AppResources.Id.deleteButton, "field 'mDeleteButton' and method 'onDeleteClick'");
    target.mDeleteButton = ViewFinder.castView(view, AppResources.Id.deleteButton, "field 'mDeleteButton'", Button.class);
    deleteButtonView = view;
    view.setOnClickListener(new ClickCallback(){
      @Override
      public void doClick(View v) {
        // onDeleteClick only opens the confirmation dialog; the result is set from there.
        target.onDeleteClick();
      }
    });
    view = ViewFinder.findRequiredView(source, AppResources.Id.replaceButton, "field 'mReplaceButton' and method 'onReplaceClick'");
    target.mReplaceButton = ViewFinder.castView(view, AppResources.Id.replaceButton, "field 'mReplaceButton'", Button.class);
    replaceButtonView = view;
    view.setOnClickListener(new ClickCallback(){
      @Override
      public void doClick(View v) {
        target.onReplaceClick();
      }
    });
  }
}
