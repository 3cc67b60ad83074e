package com.mivevex.artistapp.messages;

import binding.FileUpload;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import binding.ClickCallback;

/**
 * Binds the comment count and write-comment button. Only the button gets this listener; taps
 * elsewhere on the row use the listener the holder sets on its root view.
 */
public class MessagesFragment$MessageFooterViewHolder_ViewBinding implements Unbinder {
	private MessagesFragment.MessageFooterViewHolder target;

	private View writeCommentView;

	public MessagesFragment$MessageFooterViewHolder_ViewBinding(final MessagesFragment.MessageFooterViewHolder target, View source) {
		this.target = target;

		target.mCommentCount = FileUpload.findViewAsType(source, R.id.comment_count, "field 'mCommentCount'", TextView.class);
		View view;
		view = FileUpload.findView(source, R.id.write_comment, "field 'mWriteComment' and method 'onWriteCommentClick'");
		target.mWriteComment = FileUpload.castView(view, R.id.write_comment, "field 'mWriteComment'", Button.class);
		writeCommentView = view;
		view.setOnClickListener(new ClickCallback() {
			@Override
			public void handleClick(View v) {
				target.onWriteCommentClick();
			}
		});
	}
}
