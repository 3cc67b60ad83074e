/*
 * Shows a rounded, untitled dialog offering the Pro upgrade, with the selected band's monthly
 * price in its text. Upgrade starts ProCheckoutActivity through the parent fragment and dismisses;
 * learn more opens the Pro info screen and dismisses; each start records a view metric.
 */
package com.mivevex.artistapp.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.pro.ProCheckoutActivity;

public class ProUpsellDialogFragment extends DialogFragment {
	@BindView(R.id.upsell_text) TextView mUpsellText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Window window = getDialog().getWindow();
		assert(window != null);
		window.setBackgroundDrawableResource(R.drawable.rounded_corner_dialog_bg);
		// Requested here, before the inflated view becomes the dialog's content, because a window
		// refuses new features once its content is set.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		View view = inflater.inflate(R.layout.pro_upsell_dialog_layout, container, false);
		ButterKnife.bind(this, view);

		Band band = User.getLoggedInSelectedBand();
		assert(band != null);

		mUpsellText.setText(getString(R.string.pro_upsell_text, band.getProInfo().getMonthlyPrice().toShortString()));
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		Metrics.record(Metrics.EventType.PRO_UPSELL_VIEW_ANDROID);
	}

	@OnClick void onUpgradeClick() {
		Intent intent = new Intent(getContext(), ProCheckoutActivity.class);
		// Started from the parent fragment so the checkout result, with request code 2, goes to
		// that fragment rather than to this dialog, which is dismissed right after.
		getParentFragment().startActivityForResult(intent, 2);
		dismiss();
	}

	@OnClick void onLearnMoreClick() {
		ArtistApp.getInstance().showProInfo(getActivity());
		dismiss();
	}
}
