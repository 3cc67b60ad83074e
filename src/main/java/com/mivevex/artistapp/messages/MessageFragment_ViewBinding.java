package com.mivevex.artistapp.messages;

import binding.FileUpload;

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

import binding.ClickCallback;

/**
 * Binds MessageFragment's views into its fields and attaches the post and delete click handlers.
 * Each lookup carries a label naming the field or method it serves.
 */
public class MessageFragment_ViewBinding implements Unbinder {
	private MessageFragment target;

	private View postCommentButtonView;
	private View deleteMessageButtonView;

	public MessageFragment_ViewBinding(final MessageFragment target, View source) {
		this.target = target;

		target.mBulkMessageTitle = FileUpload.findViewAsType(source, R.id.bulk_message_title, "field 'mBulkMessageTitle'", TextView.class);
		target.mDMTitle = FileUpload.findViewAsType(source, R.id.dm_title, "field 'mDMTitle'", ViewGroup.class);
		target.mFanImage = FileUpload.findViewAsType(source, R.id.fan_image, "field 'mFanImage'", BCImageView.class);
		target.mRecipientName = FileUpload.findViewAsType(source, R.id.recipient_name, "field 'mRecipientName'", TextView.class);
		target.mRecyclerView = FileUpload.findViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
		target.mBandPhoto = FileUpload.findViewAsType(source, R.id.band_photo, "field 'mBandPhoto'", BCImageView.class);
		target.mNewCommentField = FileUpload.findViewAsType(source, R.id.new_comment_field, "field 'mNewCommentField'", EditText.class);
		View view;
		// One view backs both a field and a click handler, so it is looked up once, then cast for
		// the field. The handler calls back into the target given to this constructor.
		view = FileUpload.findView(source, R.id.post_comment_button, "field 'mPostCommentButton' and method 'onPostCommentClick'");
		target.mPostCommentButton = FileUpload.castView(view, R.id.post_comment_button, "field 'mPostCommentButton'", Button.class);
		postCommentButtonView = view;
		view.setOnClickListener(new ClickCallback() {
			@Override
			public void handleClick(View v) {
				target.onPostCommentClick();
			}
		});
		target.mPostCommentSpinny = FileUpload.findViewAsType(source, R.id.post_comment_spinny, "field 'mPostCommentSpinny'", ProgressBar.class);
		// The delete button follows the same lookup-once pattern. Its listener is set on the
		// looked-up view, not on the field.
		view = FileUpload.findView(source, R.id.delete_message_button, "field 'mDeleteMessageButton' and method 'onDeleteMessageClick'");
		target.mDeleteMessageButton = FileUpload.castView(view, R.id.delete_message_button, "field 'mDeleteMessageButton'", ImageButton.class);
		deleteMessageButtonView = view;
		view.setOnClickListener(new ClickCallback() {
			@Override
			public void handleClick(View v) {
				target.onDeleteMessageClick();
			}
		});
		target.mModalSpinny = FileUpload.findViewAsType(source, R.id.modal_spinny, "field 'mModalSpinny'", ModalSpinnyView.class);
	}
}
