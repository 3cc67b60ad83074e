/*
 * Dialog shown after a completed checkout with a message and a button that dismisses it; its
 * window gets a rounded-corner background and no title.
 */
package com.mivevex.artistapp.pro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.artistapp.R;

/**
 * A dialog fragment with a simple success message shown after pro checkout completes.
 */
public class ProCheckoutSuccessDialogFragment extends DialogFragment
{
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        Window window = getDialog().getWindow();
        assert window != null;

        // nice dialog look
        window.setBackgroundDrawableResource(R.drawable.rounded_corner_dialog_bg);
        // requestFeature must run before the dialog's content view is set, which DialogFragment
        // does after onCreateView returns; calling it later throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.pro_checkout_success_dialog, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Reached through the dismiss_button click listener set up in the binding class.
     */
    @OnClick void onDismissClick()
    {
        dismiss();
    }
}
