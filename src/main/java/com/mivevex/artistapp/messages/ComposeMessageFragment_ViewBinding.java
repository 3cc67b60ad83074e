/*
 * Connects ComposeMessageFragment to its layout: the constructor finds each required view by id,
 * assigns the fragment's fields and attaches listeners that call the fragment's handlers. unbind
 * undoes the same steps in the same groups. The views that carry listeners are kept in fields so
 * unbind can detach exactly those listeners, including the ones with no matching fragment field.
 * unbind may run once; a second call throws.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

public class ComposeMessageFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which also makes it the guard that allows unbinding only once.
   */
  private ComposeMessageFragment target;

  private View messageTextView;
  private TextWatcher messageTextWatcher;
  private View imagePreviewView;
  private View postView;
  private View filterButtonView;
  private View attachImageView;
  private View cancelView;

  public ComposeMessageFragment_ViewBinding(final ComposeMessageFragment target, View source) {
    this.target = target;

    // Each lookup passes a description naming the field or method that needs the view, and the
    // view is cast to the field's type.
    target.mBandPhoto = Utils.findRequiredViewAsType(source, R.id.band_photo, "field 'mBandPhoto'", BCImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.message_text, "field 'mMessageText' and method 'onMessageTextChanged'");
    target.mMessageText = Utils.castView(view, R.id.message_text, "field 'mMessageText'", EditText.class);
    messageTextView = view;
    // Only onTextChanged forwards, so onMessageTextChanged runs once per edit and ignores the edit
    // details.
    messageTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onMessageTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(messageTextWatcher);
    view = Utils.findRequiredView(source, R.id.image_preview, "field 'mImagePreview' and method 'onImagePreviewClick'");
    target.mImagePreview = Utils.castView(view, R.id.image_preview, "field 'mImagePreview'", ImageView.class);
    imagePreviewView = view;
    // The debouncing listener filters out rapid repeated clicks before calling the fragment's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImagePreviewClick();
      }
    });
    target.mFilterDescription = Utils.findRequiredViewAsType(source, R.id.filter_description, "field 'mFilterDescription'", TextView.class);
    target.mRecipientCount = Utils.findRequiredViewAsType(source, R.id.recipient_count, "field 'mRecipientCount'", TextView.class);
    // mRecipientUpdating is a plain View, so no cast is needed.
    target.mRecipientUpdating = Utils.findRequiredView(source, R.id.recipient_updating, "field 'mRecipientUpdating'");
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
    view = Utils.findRequiredView(source, R.id.post, "field 'mPostButton' and method 'onPostClick'");
    target.mPostButton = Utils.castView(view, R.id.post, "field 'mPostButton'", Button.class);
    postView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPostClick();
      }
    });
    // filter_button, attach_image_button and cancel have no fragment fields; their views are kept
    // only so unbind can remove the listeners.
    view = Utils.findRequiredView(source, R.id.filter_button, "method 'onFilterClick'");
    filterButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFilterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.attach_image_button, "method 'onAttachImageClick'");
    attachImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAttachImageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'onCancelClick'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    ComposeMessageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before any other teardown so a repeat call hits the guard above.
    this.target = null;

    // Nulling the fragment's fields drops its references to views that no longer belong to it.
    target.mBandPhoto = null;
    target.mMessageText = null;
    target.mImagePreview = null;
    target.mFilterDescription = null;
    target.mRecipientCount = null;
    target.mRecipientUpdating = null;
    target.mSpinny = null;
    target.mPostButton = null;

    ((TextView) messageTextView).removeTextChangedListener(messageTextWatcher);
    messageTextWatcher = null;
    messageTextView = null;
    imagePreviewView.setOnClickListener(null);
    imagePreviewView = null;
    postView.setOnClickListener(null);
    postView = null;
    filterButtonView.setOnClickListener(null);
    filterButtonView = null;
    attachImageView.setOnClickListener(null);
    attachImageView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
