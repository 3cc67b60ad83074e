/*
 * Shows the selected band's activity stories in a RecyclerView, with an empty-state view. onResume
 * looks up the feed of whichever band is selected at that moment, subscribes to its observable and
 * redraws, and onPause unsubscribes, so updates arrive only while the page is resumed. refresh
 * copies the feed's current list into stories, which the adapter reads. Binding the last row asks
 * the feed for older stories, and their arrival comes back through update. A failed load shows a
 * snackbar and leaves the list as it was.
 */
package com.mivevex.artistapp.home;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.ActivityFeed;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.User;

import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Page 1 of the home tab: the selected band's activity feed. The newest stories come with each
 * sync; reaching the last story loads older ones.
 */
public class ActivityFragment extends TabPageFragment implements Observer {
    private RecyclerView mList;
    private View mEmpty;
    /**
     * Read again at each onResume, so a band switched while paused takes effect on return; null
     * when no band is selected.
     */
    private ActivityFeed feed;
    /**
     * The list the adapter binds from; refresh replaces it as a whole rather than changing it
     * here.
     */
    private List<ActivityFeed.Story> stories = Collections.emptyList();
    private final StoryAdapter adapter = new StoryAdapter();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity, container, false);
        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mList.setAdapter(adapter);
        mEmpty = view.findViewById(R.id.empty);
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        Band band = User.getLoggedInSelectedBand();
        feed = band == null ? null : band.getActivityFeed();
        if (feed != null) {
            feed.getObservable().addObserver(this);
        }
        // Runs even without a feed, which empties the list and shows the empty view.
        refresh();
    }

    @Override public void onPause() {
        super.onPause();
        if (feed != null) {
            // Removes the observer from the same feed onResume added it to, since feed is
            // reassigned only there.
            feed.getObservable().deleteObserver(this);
        }
    }

    @Override public String getTitle() {
        return ArtistApp.getInstance().getString(R.string.activity_page_title);
    }

    @Override protected void scrollToTop(boolean animated) {
        if (animated) {
            mList.smoothScrollToPosition(0);
        } else {
            mList.scrollToPosition(0);
        }
    }

    /**
     * Called with null when the stories changed, or with the Throwable of a failed load.
     */
    @Override public void update(Observable observable, Object data) {
        if (data instanceof Throwable) {
            // String.valueOf keeps a null message from throwing; the stories on screen are left
            // unchanged.
            Snackbar.make(mList, String.valueOf(((Throwable) data).getLocalizedMessage()), Snackbar.LENGTH_LONG).show();
        } else {
            refresh();
        }
    }

    private void refresh() {
        stories = feed == null ? Collections.<ActivityFeed.Story>emptyList() : feed.getStories();
        // Rebinds every row, including the last one, which can send another request for older
        // stories while the feed still reports more.
        adapter.notifyDataSetChanged();
        mEmpty.setVisibility(stories.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static class StoryHolder extends RecyclerView.ViewHolder {
        final BCImageView thumb;
        final TextView text;
        final TextView date;

        StoryHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.thumb);
            text = view.findViewById(R.id.text);
            date = view.findViewById(R.id.date);
        }
    }

    private class StoryAdapter extends RecyclerView.Adapter<StoryHolder> {
        @Override public StoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_story, parent, false));
        }

        @Override public void onBindViewHolder(StoryHolder holder, int position) {
            ActivityFeed.Story story = stories.get(position);
            holder.thumb.setImageId(story.getImageId());
            holder.text.setText(story.getText());
            // A story without a date shows an empty date rather than failing.
            holder.date.setText(story.getDate() == null ? null : DateUtils.getRelativeTimeSpanString(story.getDate().getTime()));
            // The last story asks for the older ones; the feed ignores the call while one load runs.
            if (position == stories.size() - 1 && feed != null && feed.hasMore()) {
                feed.loadOlderStories();
            }
        }

        @Override public int getItemCount() {
            return stories.size();
        }
    }
}
