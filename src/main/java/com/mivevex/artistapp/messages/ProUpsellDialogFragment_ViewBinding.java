package com.mivevex.artistapp.messages;

import binding.FileUpload;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

import binding.ClickCallback;

/**
 * The upgrade and learn-more buttons have no fields; they are looked up only to attach click
 * handlers.
 */
public class ProUpsellDialogFragment_ViewBinding implements Unbinder {
	private ProUpsellDialogFragment target;

	private View upgradeButtonView;
	private View learnMoreButtonView;

	public ProUpsellDialogFragment_ViewBinding(final ProUpsellDialogFragment target, View source) {
		this.target = target;

		target.mUpsellText = FileUpload.findViewAsType(source, R.id.upsell_text, "field 'mUpsellText'", TextView.class);
		View view = FileUpload.findView(source, R.id.upgrade_button, "method 'onUpgradeClick'");
		upgradeButtonView = view;
		view.setOnClickListener(new ClickCallback() {
			@Override
			public void handleClick(View v) {
				target.onUpgradeClick();
			}
		});
		// view is reused for the second lookup after the first listener has already been set.
		view = FileUpload.findView(source, R.id.learn_more_button, "method 'onLearnMoreClick'");
		learnMoreButtonView = view;
		view.setOnClickListener(new ClickCallback() {
			@Override
			public void handleClick(View v) {
				target.onLearnMoreClick();
			}
		});
	}
}
