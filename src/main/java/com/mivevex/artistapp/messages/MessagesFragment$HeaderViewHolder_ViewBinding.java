/*
 * Binds the list header's compose button to the HeaderViewHolder field and routes taps through a
 * debounced listener to onComposeClick; unbind clears the field and the listener and throws if
 * called twice.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;

public class MessagesFragment$HeaderViewHolder_ViewBinding implements Unbinder {
	private MessagesFragment.HeaderViewHolder target;

	private View composeButtonView;

	public MessagesFragment$HeaderViewHolder_ViewBinding(final MessagesFragment.HeaderViewHolder target, View source) {
		this.target = target;

		View view;
		view = Utils.findRequiredView(source, R.id.compose_button, "field 'mComposeButton' and method 'onComposeClick'");
		target.mComposeButton = Utils.castView(view, R.id.compose_button, "field 'mComposeButton'", Button.class);
		// Kept so unbind can detach the listener after the holder's field is nulled.
		composeButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onComposeClick();
			}
		});
	}

	@Override
	public void unbind() {
		MessagesFragment.HeaderViewHolder target = this.target;
		// Rejects a second unbind, since target is nulled on the first.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mComposeButton = null;

		composeButtonView.setOnClickListener(null);
		composeButtonView = null;
	}
}
