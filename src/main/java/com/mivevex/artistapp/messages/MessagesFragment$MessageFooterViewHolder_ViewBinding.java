/*
 * Binds a message footer row to its holder: the comment-count text and the write-comment button
 * are stored on the holder, and taps on the button go through a debounced listener to
 * onWriteCommentClick. unbind clears both fields and the listener, and throws on a second call.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;

public class MessagesFragment$MessageFooterViewHolder_ViewBinding implements Unbinder {
	private MessagesFragment.MessageFooterViewHolder target;

	private View writeCommentView;

	public MessagesFragment$MessageFooterViewHolder_ViewBinding(final MessagesFragment.MessageFooterViewHolder target, View source) {
		this.target = target;

		target.mCommentCount = Utils.findRequiredViewAsType(source, R.id.comment_count, "field 'mCommentCount'", TextView.class);
		View view;
		// Looked up untyped first because the same view serves the field, cast to Button, and the
		// click listener.
		view = Utils.findRequiredView(source, R.id.write_comment, "field 'mWriteComment' and method 'onWriteCommentClick'");
		target.mWriteComment = Utils.castView(view, R.id.write_comment, "field 'mWriteComment'", Button.class);
		writeCommentView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onWriteCommentClick();
			}
		});
	}

	@Override
	public void unbind() {
		MessagesFragment.MessageFooterViewHolder target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mCommentCount = null;
		target.mWriteComment = null;

		writeCommentView.setOnClickListener(null);
		writeCommentView = null;
	}
}
