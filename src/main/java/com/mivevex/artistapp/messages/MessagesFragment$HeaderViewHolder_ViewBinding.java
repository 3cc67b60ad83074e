package com.mivevex.artistapp.messages;

import binding.FileUpload;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import binding.ClickCallback;

/**
 * Binds the header's compose button. Its click goes to HeaderViewHolder.onComposeClick, which
 * forwards to the fragment's handler.
 */
public class MessagesFragment$HeaderViewHolder_ViewBinding implements Unbinder {
	private MessagesFragment.HeaderViewHolder target;

	private View composeButtonView;

	public MessagesFragment$HeaderViewHolder_ViewBinding(final MessagesFragment.HeaderViewHolder target, View source) {
		this.target = target;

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
