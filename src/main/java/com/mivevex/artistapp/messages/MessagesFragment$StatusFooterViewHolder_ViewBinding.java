/*
 * Binds the status footer holder's text view to its mText field and clears it on unbind; no click
 * handling is involved, so only the target needs tracking.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class MessagesFragment$StatusFooterViewHolder_ViewBinding implements Unbinder {
	private MessagesFragment.StatusFooterViewHolder target;

	public MessagesFragment$StatusFooterViewHolder_ViewBinding(MessagesFragment.StatusFooterViewHolder target, View source) {
		this.target = target;

		target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
	}

	@Override
	public void unbind() {
		MessagesFragment.StatusFooterViewHolder target = this.target;
		// Throws if unbind is called a second time.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mText = null;
	}
}
