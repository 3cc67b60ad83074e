/*
 * Asks the user to confirm a bulk message to a fan filter's recipients, then posts it.
 * onCreateView pulls the message, image and filter from the target fragment and titles the dialog
 * with the recipient count. Confirm posts through the band's messages with this fragment as the
 * callback. onPostedMessage then either selects the messages tab and finishes the host activity,
 * or restores the prompt and shows the error.
 */
package com.mivevex.artistapp.messages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.RootTabActivity;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandMessages;
import com.mivevex.artistapp.data.FanFilter;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.platform.Platform;
import com.google.android.material.snackbar.Snackbar;

public class MessageConfirmationDialogFragment extends DialogFragment implements BandMessages.PostMessageCallback {
    /**
     * Implemented by the fragment that opens this dialog, and read once in onCreateView.
     */
    interface ConfirmationDetails {
        String getMessage();
        Bitmap getImage();
        FanFilter getFanFilter();
    }

    @BindView(R.id.title) TextView mTitleView;
    @BindView(R.id.spinny) ProgressBar mSpinny;
    @BindView(R.id.prompt_view) View mPromptView;

    private Band band;
    private FanFilter fanFilter;
    private String message;
    private Bitmap image;
    /**
     * Set while a post is in flight and reset only when the post fails.
     */
    private boolean posting;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        assert window != null;
        window.setBackgroundDrawableResource(R.drawable.rounded_corner_dialog_bg);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside do not close the dialog, so it closes through cancel, success or other
        // standard dismissal.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.message_confirmation_dialog_layout, container, false);
        ButterKnife.bind(this, view);

        // The object returned by getTargetFragment() must implement ConfirmationDetails, or this cast throws.
        ConfirmationDetails details = (ConfirmationDetails) getTargetFragment();
        message = details.getMessage();
        image = details.getImage();
        fanFilter = details.getFanFilter();

        band = User.getLoggedInSelectedBand();

        // One recipient uses the singular string. For 1500 recipients, the template is filled with
        // the localized form of 1500.
        if (fanFilter.getRecipientCount() == 1) {
            mTitleView.setText(getString(R.string.send_message_confirmation_singular));
        } else {
            mTitleView.setText(getString(R.string.send_message_confirmation_template,
                new Object[] { Platform.getLocalizer().formatNumber(fanFilter.getRecipientCount()) }));
        }

        return view;
    }

    @OnClick void onConfirmClick() {
        sendMessage();
    }

    @OnClick void onCancelClick() {
        dismiss();
    }

    private void sendMessage() {
        if (posting) {
            return;
        }
        // The flag is set before posting so that a second confirm tap during the request returns
        // early.
        posting = true;
        mSpinny.setVisibility(View.VISIBLE);
        // The spinner fades in while the prompt fades out. On error, onPostedMessage sets both
        // back directly.
        mSpinny.animate().alpha(1);
        mPromptView.animate().alpha(0);
        band.getMessages().postBulkMessage(message, image, fanFilter.getSpec(), this);
    }

    @Override
    public void onPostedMessage(Throwable error) {
        // On success nothing is reset, because the host activity is finished.
        if (error == null) {
            RootTabActivity rootTabActivity = ArtistApp.getInstance().getRootTabActivity();
            if (rootTabActivity != null) {
                rootTabActivity.selectMessagesTab();
            }
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            posting = false;
            // If the dialog's view is gone, only the posting flag is reset and no error is shown.
            if (getView() != null) {
                mSpinny.setAlpha(0);
                mSpinny.setVisibility(View.GONE);
                mPromptView.setAlpha(1);
                Snackbar.make(getView(), error.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
