/*
 * Renders a button that shows, and lets the user change, which member artist of the logged-in
 * label is the current filter. setSelectedArtistBandID stores the chosen ID and rebuilds the
 * coloured title from the logged-in selected band's member list. showArtistFilterDialog builds a
 * list dialog from that same list, with an all-artists entry first. Both need
 * User.getLoggedInSelectedBand() to be non-null and, for labels, a non-null member list, or they
 * throw AssertionError.
 */
package com.mivevex.artistapp.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.widget.ListDialogFragment;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.User;

import java.util.List;

public class ArtistFilterButton extends AppCompatButton {

    /**
     * Null means no artist is chosen, which the dialog shows as the all-artists entry with ID 0.
     */
    @Nullable
    private Long mSelectedArtistBandID;

    public ArtistFilterButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setText(context.getString(R.string.filter_by_artist_button));
    }

    /**
     * Rebuilds the title immediately, so call it only while a band is logged in and selected.
     */
    public void setSelectedArtistBandID(@Nullable Long selectedArtistBandID) {
        mSelectedArtistBandID = selectedArtistBandID;
        updateTitle();
    }

    private void updateTitle() {
        Band loggedInSelectedBand = User.getLoggedInSelectedBand();
        if (loggedInSelectedBand == null) {
            throw new AssertionError("Artist filter button cannot update title without a selected band");
        }

        // A band that is not a label keeps whatever title it already has.
        if (!loggedInSelectedBand.isLabel()) {
            return;
        }

        final List<Band> labelMemberBands = loggedInSelectedBand.getLabelMemberBands();
        if (labelMemberBands == null) {
            throw new AssertionError("Artist filter button cannot update title without label member bands");
        }

        Band selectedArtistBand = null;

        // Linear search by ID. An ID that matches no member band leaves selectedArtistBand null,
        // so the title falls back to the unfiltered label just as it does for null.
        if (mSelectedArtistBandID != null) {
            for (Band band : labelMemberBands) {
                long id = band.getID();
                if (id == mSelectedArtistBandID) {
                    selectedArtistBand = band;
                    break;
                }
            }
        }

        if (selectedArtistBand == null) {
            SpannableStringBuilder spannedTitle = new SpannableStringBuilder(getResources().getString(R.string.filter_by_artist_button));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.shared_bc_teal));
            spannedTitle.setSpan(colorSpan, 0, spannedTitle.length(), 0);
            setText(spannedTitle);
        } else {
            SpannableStringBuilder spannedTitle = new SpannableStringBuilder(getResources().getString(R.string.artist_colon));
            spannedTitle.append(" ");
            ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.primary_text));
            // The prefix and its trailing space get primary-text colour before the name is
            // appended, so this span covers only the prefix.
            spannedTitle.setSpan(colorSpan1, 0, spannedTitle.length(), 0);
            CharSequence bandName = selectedArtistBand.getName();
            ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.shared_bc_teal));
            // Appending with a span colours only the newly added name teal, which gives two
            // differently coloured runs.
            spannedTitle.append(bandName, colorSpan2, 0);
            setText(spannedTitle);
        }
    }

    public void showArtistFilterDialog(BaseFragment fragment, int requestId) {
        Band loggedInSelectedBand = User.getLoggedInSelectedBand();
        if (loggedInSelectedBand == null) {
            throw new AssertionError("Artist filter button cannot create list dialog without a selected band");
        }

        // The tap is recorded before the member list is checked, so it is logged even when the
        // assertion below fails.
        Metrics.record(Metrics.EventType.LABEL_ARTIST_FILTER_TAP);

        // show a chooser while passing in all of the label member bands for the currently selected label
        final List<Band> labelMemberBands = loggedInSelectedBand.getLabelMemberBands();
        if (labelMemberBands == null) {
            throw new AssertionError("label member bands is null when trying to show artist filter");
        }

        // construct choices with the all artists option first, then a list of all band names
        String[] choices = new String[labelMemberBands.size() + 1];
        long[] choiceIDs = new long[labelMemberBands.size() + 1];
        choices[0] = getResources().getString(R.string.all_artists);
        choiceIDs[0] = 0;
        int i = 1;
        for (Band band : labelMemberBands) {
            choices[i] = band.getName();
            choiceIDs[i] = band.getID();
            i++;
        }

        // show dialog with title and a item choices
        ListDialogFragment.Builder builder = new ListDialogFragment.Builder(R.string.filter_by_artist_title, choices, choiceIDs);
        // A null selection is passed as ID 0, which matches the all-artists entry at index 0.
        builder.setSelectedId(mSelectedArtistBandID != null ? mSelectedArtistBandID : 0).setSaveOnSelect(true).show(fragment.getParentFragmentManager(), fragment, requestId);
    }

}
