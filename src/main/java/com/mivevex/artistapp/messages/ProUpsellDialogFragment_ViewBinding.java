/*
 * Binds the Pro upsell dialog: the upsell text is stored on the fragment, and the upgrade and
 * learn-more buttons, which have no fields, get debounced listeners calling onUpgradeClick and
 * onLearnMoreClick. unbind clears the text field, detaches both listeners and throws if called
 * twice.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import butterknife.internal.DebouncingOnClickListener;

public class ProUpsellDialogFragment_ViewBinding implements Unbinder {
	private ProUpsellDialogFragment target;

	/**
	 * The only references to the two buttons, kept so unbind can remove their listeners.
	 */
	private View upgradeButtonView;
	private View learnMoreButtonView;

	public ProUpsellDialogFragment_ViewBinding(final ProUpsellDialogFragment target, View source) {
		this.target = target;

		target.mUpsellText = Utils.findRequiredViewAsType(source, R.id.upsell_text, "field 'mUpsellText'", TextView.class);
		// Plain findRequiredView suffices since the button is used only as a click source, never
		// stored as a typed field.
		View view = Utils.findRequiredView(source, R.id.upgrade_button, "method 'onUpgradeClick'");
		upgradeButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onUpgradeClick();
			}
		});
		view = Utils.findRequiredView(source, R.id.learn_more_button, "method 'onLearnMoreClick'");
		learnMoreButtonView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onLearnMoreClick();
			}
		});
	}

	@Override
	public void unbind() {
		ProUpsellDialogFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mUpsellText = null;

		upgradeButtonView.setOnClickListener(null);
		upgradeButtonView = null;
		learnMoreButtonView.setOnClickListener(null);
		learnMoreButtonView = null;
	}
}
