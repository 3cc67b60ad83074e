/*
 * Lists the bands linked to the logged-in user, lets the user search them, and switches to the
 * tapped band through SyncController, which reports back via onSwitchedBand. onActivityCreated
 * wires up the toolbar, then asks User for the linked bands; the callback stores them in allBands
 * and starts a filter. Typing in the search field calls filterBands, which starts a SearchTask
 * that builds a filtered copy off the main thread and, if its query is still current, swaps it
 * into filteredBands for BandAdapter. While a switch or impersonation is pending, the modal
 * spinner is shown and back presses are blocked on the hosting BandSwitcherActivity.
 */
package com.mivevex.artistapp.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BandSwitcherFragment extends BaseFragment
		implements SyncController.SwitchBandCallback
{
	// if true, switcher effectively loops infinitely
	static boolean circular;

	protected RecyclerView recyclerView;
	protected BandAdapter adapter;
	private ProgressBar progressBar;

	private EditText searchField;
	private View searchView;
	private ModalSpinnyView spinny;

	/**
	 * Null until the linked-bands fetch succeeds; updateSearchVisibility and SearchTask treat null
	 * as no bands.
	 */
	private List<Band> allBands = null;
	/**
	 * The rows the adapter shows. A finished SearchTask replaces this list as a whole rather than
	 * changing it in place, and it starts empty so the adapter has zero rows before loading.
	 */
	private List<Band> filteredBands = Collections.emptyList();
	/**
	 * The last trimmed query. filterBands(null) reuses it so a reload keeps the current filter,
	 * and SearchTask compares against it to drop stale results.
	 */
	private String searchQuery = "";

	private boolean focusRequested = false;
	/**
	 * The user's current band, used to draw the checkmark; null on a first selection, which also
	 * hides the cancel button.
	 */
	private Band selectedBand;

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.band_switcher_fragment, container, false);
		Context context = view.getContext();
		recyclerView = view.findViewById(R.id.list);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		adapter = new BandAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setFocusable(true);
		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		User user = User.getLoggedInUser();
		if(user == null) {
			// the user is no longer logged in, so show the login screen instead
			ArtistApp.getInstance().showLoginActivity(getBaseActivity());
			return;
		}

		final BaseActivity activity = getBaseActivity();

		activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.switcher_bg));

		selectedBand = user.getSelectedBand();


		View parent = getView();
		if(parent == null) {
			// the fragment has no view to set up
			return;
		}
		final Toolbar toolbar = parent.findViewById(R.id.toolbar);
		activity.setupToolbar(R.id.toolbar, false);

		TextView impersonateButton = toolbar.findViewById(R.id.impersonate_band);
		impersonateButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				showImpersonateDialog();
			}
		});
		// Impersonation is offered only to admins; INVISIBLE rather than GONE keeps the button's
		// space in the toolbar.
		impersonateButton.setVisibility(user.isAdmin() ? View.VISIBLE : View.INVISIBLE);

		View cancelButton = toolbar.findViewById(R.id.cancel_button);
		if(selectedBand != null) {
			// only visible when switching away from a current selected band
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					activity.finish();
				}
			});
		} else {
			cancelButton.setVisibility(View.GONE);
		}

		searchView = toolbar.findViewById(R.id.search_view);
		searchView.setVisibility(View.GONE);

		final View searchClearButton = toolbar.findViewById(R.id.search_clear);
		// Starts hidden; the text watcher below shows it only while the query is non-empty.
		searchClearButton.setVisibility(View.INVISIBLE);
		searchClearButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				searchField.setText("");
			}
		});

		searchField = toolbar.findViewById(R.id.search_field);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Fires on every keystroke, so each edit starts its own SearchTask; the older ones are
			// discarded when they finish.
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				filterBands(query);
				searchClearButton.setVisibility(query.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});

		// Runs after searchField is assigned because hiding the search clears that field; with no
		// bands loaded yet the search starts hidden, and the fetch callback calls this again.
		updateSearchVisibility();

		spinny = parent.findViewById(R.id.spinny);
		progressBar = parent.findViewById(R.id.progress);

		// The toolbar height can change between layouts, so the padding is reapplied on every
		// layout pass rather than once.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override public void onGlobalLayout() {
				// start the list below the toolbar
				recyclerView.setPadding(0, toolbar.getHeight(), 0, 0);
			}
		});

		// On success the callback stores the list and refreshes the filter; on error it only shows
		// a snackbar, and only while the fragment still has a view.
		user.getLinkedBands(new User.GetLinkedBandsCallback() {
			@Override public void onFetchedLinkedBands(List<Band> bands, Throwable error) {
				if(error != null) {
					if(getView() != null) {
						Snackbar.make(getView(), error.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
					}
				} else {
					progressBar.setVisibility(View.GONE);
					assert bands != null;
					allBands = bands;
					// A copy, so filteredBands does not share the list the fetch delivered.
					filteredBands = new ArrayList<Band>(allBands);
					updateSearchVisibility();
					// Null keeps searchQuery, so text typed before the bands arrived is applied to
					// the new list.
					filterBands(null);
				}
			}
		});

		// The progress bar is shown only if the fetch has not already delivered bands by the time
		// the call returns.
		if(allBands == null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override public void onResume() {
		super.onResume();

		if(!focusRequested) {
			// give the list the initial focus, once
			recyclerView.requestFocus();

			focusRequested = true;
		}
	}

	/**
	 * Shows the spinner and blocks back before asking SyncController to switch; the outcome
	 * arrives in onSwitchedBand.
	 */
	public void switchToBand(Band band) {
		setSpinnerVisible(true);

		SyncController.getInstance().switchBand(band.getID(), this);
	}

	private void setSpinnerVisible(boolean visible) {
		// The cast assumes the host is a BandSwitcherActivity; the null check covers a fragment
		// that is already detached.
		BandSwitcherActivity parent = (BandSwitcherActivity) getActivity();
		if(parent != null) {
			parent.setBackBlocked(visible);
		}

		if(visible) {
			spinny.show(true);
		} else {
			spinny.hide(true);
		}
	}

	/**
	 * Shared result handler for both a normal switch and an admin impersonation. On success the
	 * main activity takes over; on failure the spinner is hidden, back is unblocked and a snackbar
	 * stays up until dismissed.
	 */
	@Override public void onSwitchedBand(Throwable error) {
		if(error == null) {
			ArtistApp.getInstance().showMainActivity();
		} else {
			LOG.warn("failed to switch band", error);
			setSpinnerVisible(false);

			View view = getView();
			if(view != null) {
				Snackbar.make(view, "Failed to load band data", Snackbar.LENGTH_INDEFINITE).show();
			}
		}
	}

	private void showImpersonateDialog() {
		BaseActivity activity = getBaseActivity();

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		final EditText input = new EditText(activity);

		alert.setView(input);

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alert.setPositiveButton("Impersonate", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				BCLog.UI.debug("start spinny...");
				dialog.dismiss();
				setSpinnerVisible(true);
				// The typed text is passed untrimmed, and the result comes back through
				// onSwitchedBand like a normal switch.
				SyncController.getInstance().adminImpersonateBand(input.getText().toString(), BandSwitcherFragment.this);
			}
		});

		alert.show();

		// Posted so that focus and the soft keyboard are requested after the dialog has attached
		// the input; a RuntimeException from the keyboard request is swallowed.
		input.post(new Runnable() {
			@Override public void run() {
				input.requestFocus();
				try {
					InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, 0);
				} catch (RuntimeException e) {
					// ignore
				}
			}
		});
	}

	/**
	 * A null constraint reruns the last query; otherwise the trimmed text becomes the new
	 * searchQuery. For example, typing " Rock " stores "Rock", and SearchTask then matches "rock".
	 */
	protected void filterBands(String constraint) {
		if(constraint != null) {
			searchQuery = constraint.trim();
		}
		BCLog.UI.debug("search query:", constraint);

		new SearchTask().execute(searchQuery);
	}

	protected class BandViewHolder extends RecyclerView.ViewHolder {
		final View itemView;
		final BCImageView thumb;
		final TextView nameText;
		final TextView subdomainText;
		final ImageView checkmark;

		/**
		 * Set on each bind so the row's click listener switches to the band currently shown,
		 * because holders are recycled across positions.
		 */
		Band band;

		BandViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;

			thumb = itemView.findViewById(R.id.thumb);
			nameText = itemView.findViewById(R.id.name);
			subdomainText = itemView.findViewById(R.id.subdomain);
			checkmark = itemView.findViewById(R.id.checkmark);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					switchToBand(band);
				}
			});
		}

		void bind(int position) {
			band = getBand(position);
			thumb.setImageId(band.getPhotoID());
			nameText.setText(band.getName());
			subdomainText.setText(band.getSubdomain());
			// GONE matters here: a recycled row may have shown the checkmark for an earlier band.
			checkmark.setVisibility(selectedBand != null && selectedBand.getID() == band.getID() ? View.VISIBLE : View.GONE);
		}

		@Override public String toString() {
			return super.toString() + " " + band;
		}
	}

	protected class BandAdapter extends RecyclerView.Adapter<BandViewHolder> {
		@Override public BandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// The view type is the layout resource ID itself, so it can be inflated directly.
			View view = inflater.inflate(viewType, parent, false);
			return new BandViewHolder(view);
		}

		@Override public void onBindViewHolder(BandViewHolder holder, int position) {
			holder.bind(position);
		}

		/**
		 * Every row uses the same layout, so there is a single view type.
		 */
		@Override public int getItemViewType(int position) {
			return R.layout.band_switcher_list_item;
		}

		@Override public int getItemCount() {
			return getBandCount();
		}
	}

	/**
	 * In circular mode the row count is padded to at least 20 while there is any band; for
	 * example, 3 bands give 20 rows and 25 bands stay at 25. An empty list stays at 0, so getBand
	 * never has to wrap over nothing.
	 */
	int getBandCount() {
		int size = filteredBands.size();
		if(circular && size > 0) {
			size = Math.max(size, 20);
		}
		return size;
	}

	/**
	 * Maps padded positions back onto the real list by remainder; with 3 bands, position 7 shows
	 * band 7 % 3 = 1.
	 */
	Band getBand(int position) {
		if(circular && position >= filteredBands.size()) {
			// wrap around to simulate an endless list
			position %= filteredBands.size();
		}
		return filteredBands.get(position);
	}

	/**
	 * Hiding also clears the query, which through the text watcher reruns the filter with an empty
	 * string, so no filter stays applied while the field is hidden.
	 */
	private void updateSearchVisibility() {
		if(searchView != null) {
			if(allBands != null && (circular || allBands.size() >= 11)) {
				// don't show a search field unless we have a significant list of bands (or in circular mode)
				BCLog.UI.debug("showing search");
				searchView.setVisibility(View.VISIBLE);
			} else {
				BCLog.UI.debug("hiding search");
				searchView.setVisibility(View.GONE);
				searchField.setText("");
			}
		}
	}

	/**
	 * Filters allBands off the main thread into a fresh list, keeping bands whose lowercased name
	 * or subdomain contains the lowercased query. Results are applied in onPostExecute only if the
	 * query is still current.
	 */
	private class SearchTask extends AsyncTask<String, Void, Void> {
		String query;
		/**
		 * Sized from allBands when the task is created, which happens on the main thread in
		 * filterBands.
		 */
		List<Band> results = new ArrayList<Band>(allBands != null ? allBands.size() : 0);

		@Override protected Void doInBackground(String... queries) {
			query = queries[0];
			// An empty query copies every band, so clearing the search restores the full list.
			if(query.isEmpty()) {
				if(allBands != null) {
					results.addAll(allBands);
				}
			} else {
				assert allBands != null;
				query = query.toLowerCase();
				for(Band b : allBands) {
					if(b.getName().toLowerCase().contains(query) ||
							b.getSubdomain().toLowerCase().contains(query)) {
						results.add(b);
					}
				}
			}
			return null;
		}

		/**
		 * searchQuery is stored trimmed but not lowercased, so it is lowercased here to match the
		 * form used during the search.
		 */
		@Override protected void onPostExecute(Void result) {
			// if a new search is in progress, ignore this result
			if(!query.equals(searchQuery.toLowerCase())) {
				return;
			}

			// The results replace the list as a whole, and then the adapter redraws all rows.
			filteredBands = results;
			adapter.notifyDataSetChanged();
		}
	}
}
