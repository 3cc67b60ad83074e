/*
 * Binds MessagesFragment's layout: the recycler, the empty-state view, the fan bubbles and the
 * compose button are stored on the fragment, and the compose button's taps go through a debounced
 * listener to onComposeClick. unbind, allowed once, nulls those four fields and detaches the
 * listener.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;

public class MessagesFragment_ViewBinding implements Unbinder {
	private MessagesFragment target;

	private View composeButtonView;

	public MessagesFragment_ViewBinding(final MessagesFragment target, View source) {
		this.target = target;

		target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mRecyclerView'", RecyclerView.class);
		// No type is requested because the field is a plain View, so no cast is needed.
		target.mNoMessagesView = Utils.findRequiredView(source, R.id.no_messages_view, "field 'mNoMessagesView'");
		target.mFanBubblesView = Utils.findRequiredViewAsType(source, R.id.no_messages_fan_bubbles, "field 'mFanBubblesView'", FanBubblesView.class);
		View view;
		// This compose button sits in the fragment's own layout, apart from the one
		// HeaderViewHolder binds inside the list header; both share the id.
		view = Utils.findRequiredView(source, R.id.compose_button, "field 'mComposeButton' and method 'onComposeClick'");
		target.mComposeButton = Utils.castView(view, R.id.compose_button, "field 'mComposeButton'", Button.class);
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
		MessagesFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mRecyclerView = null;
		target.mNoMessagesView = null;
		target.mFanBubblesView = null;
		target.mComposeButton = null;

		composeButtonView.setOnClickListener(null);
		composeButtonView = null;
	}
}
