/*
 * Lists every country from Country.getList(), puts a checkmark on the one whose code was passed
 * in, and returns the tapped country's code to the host activity as its result. onActivityCreated
 * reads the starting code and scrolls to that row after the first layout. The adapter and view
 * holders share the fragment's selectedCode, and each holder's click calls finishWithCountry with
 * the code bound to it.
 */
package com.mivevex.artistapp.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.artistapp.R;
import com.mivevex.shared.data.Country;

public class CountryPickerFragment extends BaseFragment {

	private RecyclerView recyclerView;
	/**
	 * Code of the preselected country; stays null when neither saved state nor arguments carry
	 * one, and then no row shows a checkmark.
	 */
	private String selectedCode;
	private Bundle savedArguments;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.country_picker_fragment, container, false);

		recyclerView = result.findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(result.getContext()));
		final CountryAdapter adapter = new CountryAdapter();
		recyclerView.setAdapter(adapter);

		savedArguments = getArguments(); // read in onActivityCreated() when there is no saved state
		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Saved state wins over arguments, so a recreated fragment keeps the code it stored in
		// onSaveInstanceState.
		Bundle args = savedInstanceState != null ? savedInstanceState : savedArguments;
		if (args != null) {
			selectedCode = args.getString("com.mivevex.country_extra");
		}

		// Row 0 is the fallback when selectedCode is null or matches no country, since
		// equals(null) is false for every code.
		int selected = 0;
		Country[] countries = Country.getList();
		for (int i = 0; i < countries.length; i++) {
			if (countries[i].getCode().equals(selectedCode)) {
				selected = i;
				break;
			}
		}

		// center the selected country once the list has been laid out
		final int selectedOriginal = selected;
		recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the scroll happens only once, and later layouts from scrolling
				// do not move the list back.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int listHeight = recyclerView.getHeight();
				LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
				// The offset puts the selected row's top edge half the list height below the
				// list's top: a 1200px list places it at 600px.
				manager.scrollToPositionWithOffset(selectedOriginal, listHeight / 2);
			}
		});

		getBaseActivity().setupToolbar(R.id.toolbar, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("com.mivevex.country_extra", selectedCode);
	}

	/**
	 * Returns the code in an Intent extra under the same key used for the input, with RESULT_OK,
	 * and finishes the host activity, so the picker closes on the first tap.
	 */
	private void finishWithCountry(String code) {
		BaseActivity activity = getBaseActivity();
		Intent result = new Intent();
		result.putExtra("com.mivevex.country_extra", code);
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	private class CountryAdapter extends RecyclerView.Adapter {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createCountryHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindCountry((CountryViewHolder) holder, position);
		}

		public CountryViewHolder createCountryHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.country_picker_list_item, parent, false);
			return new CountryViewHolder(view);
		}

		public void bindCountry(CountryViewHolder holder, int position) {
			Country[] countries = Country.getList();
			// Position indexes straight into Country.getList(), whose length is also getItemCount,
			// so positions stay in range as long as that list keeps its size.
			Country country = countries[position];
			holder.countryCode = country.getCode();
			holder.nameView.setText(country.getName());
			holder.checkmarkView.setVisibility(country.getCode().equals(selectedCode) ? View.VISIBLE : View.GONE);
		}

		@Override
		public int getItemCount() {
			return Country.getList().length;
		}
	}

	private class CountryViewHolder extends RecyclerView.ViewHolder {

		private final TextView nameView;
		private final ImageView checkmarkView;
		/**
		 * Rewritten on every bind because holders are recycled; the click listener is set once in
		 * the constructor and reads this field at click time, so it reports the country currently
		 * shown.
		 */
		private String countryCode;

		public CountryViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.country_name);
			checkmarkView = itemView.findViewById(R.id.checkmark);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithCountry(countryCode);
				}
			});
		}
	}
}
