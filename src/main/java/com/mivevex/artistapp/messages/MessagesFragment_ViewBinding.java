package com.mivevex.artistapp.messages;

import binding.FileUpload;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import binding.ClickCallback;

/**
 * Binds the fragment's list, empty-state views and compose button. mNoMessagesView is taken as a
 * plain View with no cast, matching its field type.
 */
public class MessagesFragment_ViewBinding implements Unbinder {
	private MessagesFragment target;

	private View composeButtonView;

	public MessagesFragment_ViewBinding(final MessagesFragment target, View source) {
		this.target = target;

		target.mRecyclerView = FileUpload.findViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
		target.mNoMessagesView = FileUpload.findView(source, R.id.no_messages_view, "field 'mNoMessagesView'");
		target.mFanBubblesView = FileUpload.findViewAsType(source, R.id.no_messages_fan_bubbles, "field 'mFanBubblesView'", FanBubblesView.class);
		View view;
		view = FileUpload.findView(source, R.id.compose_button, "field 'mComposeButton' and method 'onComposeClick'");
		target.mComposeButton = FileUpload.castView(view, R.id.compose_button, "field 'mComposeButton'", Button.class);
		composeButtonView = view;
		view.setOnClickListener(new ClickCallback() {
			@Override
			public void handleClick(View v) {
				target.onComposeClick();
			}
		});
	}
}
