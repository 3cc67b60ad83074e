/*
 * Wires a MessageFragment to its inflated layout: the constructor looks up each required view by
 * id, casts it to the field's type and stores it on the fragment, and attaches debounced click
 * listeners that call onPostCommentClick and onDeleteMessageClick. unbind reverses this by nulling
 * the fragment's view fields and detaching both listeners, and it may run only once per binding.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;

public class MessageFragment_ViewBinding implements Unbinder {
	/**
	 * Held only until unbind, which nulls it and uses that null to reject a second call.
	 */
	private MessageFragment target;

	/**
	 * The two clickable views are kept here so unbind can remove their listeners after the
	 * fragment's own button fields have been cleared.
	 */
	private View postCommentButtonView;
	private View deleteMessageButtonView;

	public MessageFragment_ViewBinding(final MessageFragment target, View source) {
		this.target = target;

		// Each lookup throws if the id is absent or the view has another type; the quoted text
		// names the field or method in that error.
		target.mBulkMessageTitle = Utils.findRequiredViewAsType(source, R.id.bulk_message_title, "field 'mBulkMessageTitle'", TextView.class);
		target.mDMTitle = Utils.findRequiredViewAsType(source, R.id.dm_title, "field 'mDMTitle'", ViewGroup.class);
		target.mFanImage = Utils.findRequiredViewAsType(source, R.id.fan_image, "field 'mFanImage'", BCImageView.class);
		target.mRecipientName = Utils.findRequiredViewAsType(source, R.id.recipient_name, "field 'mRecipientName'", TextView.class);
		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
		target.mBandPhoto = Utils.findRequiredViewAsType(source, R.id.band_photo, "field 'mBandPhoto'", BCImageView.class);
		target.mNewCommentField = Utils.findRequiredViewAsType(source, R.id.new_comment_field, "field 'mNewCommentField'", EditText.class);
		View view;
		// The post button is looked up once and serves both the field and the click handler, hence
		// the untyped find followed by castView.
		view = Utils.findRequiredView(source, R.id.post_comment_button, "field 'mPostCommentButton' and method 'onPostCommentClick'");
		target.mPostCommentButton = Utils.castView(view, R.id.post_comment_button, "field 'mPostCommentButton'", Button.class);
		postCommentButtonView = view;
		// DebouncingOnClickListener ignores a tap that follows too closely on an earlier one, then
		// calls the fragment's handler.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onPostCommentClick();
			}
		});
		target.mPostCommentSpinny = Utils.findRequiredViewAsType(source, R.id.post_comment_spinny, "field 'mPostCommentSpinny'", ProgressBar.class);
		view = Utils.findRequiredView(source, R.id.delete_message_button, "field 'mDeleteMessageButton' and method 'onDeleteMessageClick'");
		target.mDeleteMessageButton = Utils.castView(view, R.id.delete_message_button, "field 'mDeleteMessageButton'", ImageButton.class);
		deleteMessageButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onDeleteMessageClick();
			}
		});
		target.mModalSpinny = Utils.findRequiredViewAsType(source, R.id.modal_spinny, "field 'mModalSpinny'", ModalSpinnyView.class);
	}

	@Override
	public void unbind() {
		MessageFragment target = this.target;
		// A second unbind finds target already null and throws instead of touching cleared fields.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mBulkMessageTitle = null;
		target.mDMTitle = null;
		target.mFanImage = null;
		target.mRecipientName = null;
		target.mRecyclerView = null;
		target.mBandPhoto = null;
		target.mNewCommentField = null;
		target.mPostCommentButton = null;
		target.mPostCommentSpinny = null;
		target.mDeleteMessageButton = null;
		target.mModalSpinny = null;

		// Listeners are removed too, so the anonymous classes, which hold the fragment, stop
		// keeping it reachable from the views.
		postCommentButtonView.setOnClickListener(null);
		postCommentButtonView = null;
		deleteMessageButtonView.setOnClickListener(null);
		deleteMessageButtonView = null;
	}
}
