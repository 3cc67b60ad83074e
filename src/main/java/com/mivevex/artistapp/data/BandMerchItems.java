/*
 * Holds one band's merch items and a case-insensitive search filter over them. setMerchItems
 * replaces the items and notifies the instance observable only on a real change. setSearchTerms
 * only updates the filter and records a metrics event on the first search since the terms were
 * last cleared, leaving callers to refresh. getFilteredItems applies the stored terms on each
 * call.
 */
package com.mivevex.artistapp.data;

import com.mivevex.shared.util.ObjectUtils;
import com.mivevex.shared.util.StringUtils;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class BandMerchItems {
	public static WeakObservable watchMe = new WeakObservable("bmerch");

	private final WeakObservable mObservable = new WeakObservable("band merch items");
	/**
	 * Null until the first setMerchItems call; the getters then return null too.
	 */
	private List<MerchItem> mMerchItems;
	private String mSearchTerms;
	private boolean mDidRecordMetricsEvent = false;
	private final long mBandID;

	static {
		ActivityFeed.mStoriesObservable.addBaseObserver(new Observer() {
			@Override
			public void update(Observable observable, Object obj) {
				if (obj instanceof String) {
					watchMe.notifyObservers(obj.toString().toUpperCase(Locale.US));
				}
		}
		});
	}

	BandMerchItems(long bandID) {
		mBandID = bandID;
	}

	public WeakObservable getObservable() {
		return mObservable;
	}

	public List<MerchItem> getItems() {
		return (mMerchItems == null) ? null : Collections.unmodifiableList(mMerchItems);
	}

	/**
	 * Package-private. Returns whether the list changed, and notifies observers only in that case.
	 */
	boolean setMerchItems(List<MerchItem> merchItems) {
		if (ObjectUtils.areEqual(mMerchItems, merchItems)) {
			return false;
		}
		mMerchItems = merchItems;
		mObservable.notifyObservers();

		return true;
	}

	public String getSearchTerms() {
		return mSearchTerms;
	}

	/**
	 * An empty string counts as clearing the search. A change in case alone returns false and
	 * leaves the stored terms as they were.
	 */
	public boolean setSearchTerms(String searchTerms) {
		if ("".equals(searchTerms)) {
			searchTerms = null;
		}

		if (StringUtils.equalsIgnoreCaseOrBothNull(searchTerms, mSearchTerms)) {
			return false;
		}

		if (searchTerms == null) {
			// Clearing the search re-arms the metric, so the next non-empty search records another
			// event.
			mDidRecordMetricsEvent = false;
		} else if (!mDidRecordMetricsEvent) {
			mDidRecordMetricsEvent = true;
			Metrics.record(Metrics.EventType.MERCH_LIST_SEARCH);
		}

		mSearchTerms = searchTerms;

		return true;
	}

	public List<MerchItem> getFilteredItems() {
		if (mMerchItems == null) {
			return null;
		}
		if (mSearchTerms == null) {
			return Collections.unmodifiableList(mMerchItems);
		}
		List<MerchItem> filteredItems = new ArrayList<MerchItem>(mMerchItems.size());
		// The terms are lowercased once before the loop, and each item's matchesSearchString
		// receives that lowercased form.
		String filter = mSearchTerms.toLowerCase();
		for (MerchItem mi : mMerchItems) {
			if (mi.matchesSearchString(filter)) {
				filteredItems.add(mi);
			}
		}
		return Collections.unmodifiableList(filteredItems);
	}

	public int countItemsWithoutArt() {
		// A missing list counts as zero items without art.
		if (mMerchItems == null) {
			return 0;
		}
		int count = 0;
		for (MerchItem item : mMerchItems) {
			if (item.getImageID() == null) {
				count++;
			}
		}
		return count;
	}
}
