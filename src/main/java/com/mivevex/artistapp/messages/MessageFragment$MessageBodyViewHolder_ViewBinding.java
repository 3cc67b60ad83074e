/*
 * Adds to the base MessageBodyViewHolder binding: the superclass constructor binds the shared body
 * views first, then this adds a debounced click on the image view that calls onImageClick. unbind
 * releases only this subclass's listener and then calls super.unbind. A repeat call throws before
 * touching anything.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;

import com.mivevex.artistapp.R;

public class MessageFragment$MessageBodyViewHolder_ViewBinding extends RecyclerViewHolder$MessageBodyViewHolder_ViewBinding {
  private MessageFragment.MessageBodyViewHolder target;

  private View viewImage;

  public MessageFragment$MessageBodyViewHolder_ViewBinding(final MessageFragment.MessageBodyViewHolder target,
      View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.image, "method 'onImageClick'");
    viewImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onImageClick();
      }
    });
  }

  @Override
  public void unbind() {
    MessageFragment.MessageBodyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewImage.setOnClickListener(null);
    viewImage = null;

    super.unbind();
  }
}
