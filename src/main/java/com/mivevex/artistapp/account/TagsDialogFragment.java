/*
 * Extends the generic edit-text dialog with a genre id: the builder writes it into the argument
 * bundle under a fixed key, the fragment reads it back, and the presenter turns it into the
 * field's hint. When the field supports multi-token completion, the presenter also attaches a
 * comma tokenizer and TagAdapter, whose Filter queries the server on a worker thread and swaps in
 * the results when they are published. The target supplies a concrete TagsPresenter subclass.
 */
package com.mivevex.artistapp.account;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.MultiAutoCompleteTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mivevex.android.shared.widget.EditTextDialogFragment;
import com.mivevex.artistapp.R;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Edits the band's comma-separated tags. The field shows the genre's tag hint and completes the
 * tag being typed from the server's tag search.
 */
public class TagsDialogFragment extends EditTextDialogFragment {

    /**
     * The setters return TagsDialogBuilder, so calls chain without casting back from the base
     * builder type.
     */
    public static class TagsDialogBuilder extends EditTextDialogFragment.EditTextDialogBuilder {
        /**
         * Zero unless setGenreId is called; it is written into the arguments by
         * configureArguments.
         */
        private int genreId;

        public TagsDialogBuilder(int title) {
            super(title);
            setLayoutId(R.layout.settings_tags_dialog_fragment);
        }

        public TagsDialogBuilder setGenreId(int genreId) {
            this.genreId = genreId;
            return this;
        }

        /**
         * Calls the base setText and returns this builder's own type for chaining.
         */
        public TagsDialogBuilder setTagText(String tagText) {
            setText(tagText);
            return this;
        }

        @Override
        public TagsDialogBuilder setMessage(String message) {
            super.setMessage(message);
            return this;
        }

        /**
         * Same as show with the given target fragment and request code.
         */
        public void showForResult(FragmentManager manager, Fragment target, int requestCode) {
            show(manager, target, requestCode);
        }

        @Override
        public EditTextDialogFragment create() {
            // Returns the tags subclass in place of the base fragment type.
            return new TagsDialogFragment();
        }

        @Override
        public void configureArguments(Bundle args) {
            // The key must match the one getGenreId reads; a bundle without it reads back as 0.
            args.putInt("com.mivevex.genre_id", genreId);
        }
    }

    /**
     * Base for the target's tags presenter: it sets up the hint and the tag completion.
     */
    public abstract static class TagsPresenter extends EditTextDialogFragment.EditTextPresenter {
        public TagsPresenter(TagsDialogFragment fragment) {
            super(fragment);
        }

        @Override
        protected void bindEditText(EditText editText) {
            super.bindEditText(editText);
            // The genre id comes from the dialog's arguments, reached through the fragment held by
            // the base presenter.
            editText.setHint(Genre.getTagsHint(((TagsDialogFragment) fragment).getGenreId()));
            // Completion is attached only when the layout's field is a MultiAutoCompleteTextView;
            // a plain EditText gets just the hint.
            if (editText instanceof MultiAutoCompleteTextView) {
                MultiAutoCompleteTextView tagsView = (MultiAutoCompleteTextView) editText;
                // CommaTokenizer completes only the text after the last comma, and an accepted
                // suggestion is followed by ", ", so the next tag can be typed at once.
                tagsView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                tagsView.setAdapter(new TagAdapter(editText.getContext()));
            }
        }
    }

    public int getGenreId() {
        return getArguments().getInt("com.mivevex.genre_id");
    }

    /**
     * Offers the display names of the tags that match the typed text. The filter runs on a worker
     * thread, so it calls the server directly.
     */
    private static class TagAdapter extends ArrayAdapter<String> {
        /**
         * Starts empty and is replaced whole in publishResults, which runs on the main thread, so
         * getCount and getItem read one consistent list.
         */
        private List<String> matches = Collections.emptyList();

        TagAdapter(Context context) {
            super(context, android.R.layout.simple_dropdown_item_1line);
        }

        @Override
        public int getCount() {
            // Count and items come from matches, not from ArrayAdapter's own list, which stays
            // empty.
            return matches.size();
        }

        @Override
        public String getItem(int position) {
            return matches.get(position);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<String> names = new ArrayList<>();
                    // A null constraint gives an empty list with no server call.
                    if (constraint != null) {
                        try {
                            // The search result is read from call() on the filter's worker thread,
                            // not the main thread.
                            SettingsModule.TagItem[] items = ArtistAppModules.getSettingsModule().tagSearch(constraint).call().getResults();
                            if (items != null) {
                                for (SettingsModule.TagItem item : items) {
                                    // Full names are offered, so accepting a suggestion inserts
                                    // the full name into the field.
                                    names.add(item.getFullName());
                                }
                            }
                        } catch (Exception e) {
                            // Any failure is logged and leaves an empty suggestion list instead of
                            // raising an error.
                            BCLog.UI.warn("TagsDialogFragment: tag search failed for", constraint, e);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = names;
                    results.count = names.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the list and refreshes the dropdown; an empty result leaves no
                    // suggestions.
                    matches = (List<String>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
