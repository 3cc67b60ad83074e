/*
 * Shows a single-choice list dialog whose rows come from parallel arrays of titles and ids,
 * optionally preceded by a header row, and leaves the saving itself to a Controller. Builder packs
 * every setting into the argument Bundle, onCreate unpacks it, onCreateView wires the list and
 * buttons, and onStart scrolls the chosen row toward the middle. Tapping a row runs selectOption,
 * which moves selectedId, rebinds the old and new rows and re-checks canSave; with saveOnSelect
 * the controller saves at once, otherwise the positive button does. The target fragment must
 * implement ControllerProvider, because onAttach asks it for the controller that onCreateView
 * already needs.
 */
package com.mivevex.android.shared.widget;

import com.mivevex.artistapp.R;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


public class ListDialogFragment extends AppCompatDialogFragment {

	/**
	 * While true, setSpinning and setSaving go straight to the spinner and never take their
	 * AssertionError branch.
	 */
	private static final boolean assertionsOff = true;

	/**
	 * build stores each field under the same keys onCreate reads, so the settings live in the
	 * fragment arguments rather than in fields.
	 */
	public static class Builder {
		private int layoutId = R.layout.list_dialog;
		/**
		 * -1 means no header row; every header check in the fragment compares against -1.
		 */
		private int headerLayoutId = -1;
		private String tag = "list_dialog_fragment";
		private int theme = R.style.listDialogTheme;
		private int title;
		private int positiveTitle = R.string.save;
		private String[] optionTitles;
		private long[] optionIds;
		/**
		 * Defaults to 0 and is always stored, so onCreate's -1 default applies only when the key
		 * is absent; without setSelectedId the row with id 0 starts selected.
		 */
		private long selectedId;
		private boolean saveOnSelect;

		/**
		 * Index i of optionTitles and optionIds describes one row, so both arrays need the same
		 * length; the row count comes from optionIds alone.
		 */
		public Builder(int title, String[] optionTitles, long[] optionIds) {
			this.title = title;
			this.optionTitles = optionTitles;
			this.optionIds = optionIds;
		}

		public Builder setLayoutId(int layoutId) {
			this.layoutId = layoutId;
			return this;
		}

		public Builder setHeaderLayoutId(int headerLayoutId) {
			this.headerLayoutId = headerLayoutId;
			return this;
		}

		public Builder setSelectedId(long selectedId) {
			this.selectedId = selectedId;
			return this;
		}

		public Builder setSaveOnSelect(boolean saveOnSelect) {
			this.saveOnSelect = saveOnSelect;
			return this;
		}

		public ListDialogFragment build() {
			Bundle args = new Bundle();
			args.putInt("com.mivevex.title", title);
			args.putInt("com.mivevex.positive_title", positiveTitle);
			args.putInt("com.mivevex.layout_id", layoutId);
			args.putInt("com.mivevex.header_layout_id", headerLayoutId);
			args.putInt("com.mivevex.theme", theme);
			args.putStringArray("com.mivevex.option_titles", optionTitles);
			args.putLongArray("com.mivevex.option_ids", optionIds);
			args.putLong("com.mivevex.selected_id", selectedId);
			args.putBoolean("com.mivevex.save_on_select", saveOnSelect);
			ListDialogFragment fragment = new ListDialogFragment();
			fragment.setArguments(args);
			return fragment;
		}

		public ListDialogFragment show(FragmentManager manager, Fragment target, int requestCode) {
			ListDialogFragment result = build();
			// setTargetFragment throws unless target implements ControllerProvider, so the dialog
			// is never shown with an unusable target.
			result.setTargetFragment(target, requestCode);
			result.show(manager, tag);
			return result;
		}
	}

	/**
	 * Made by the target's ControllerProvider for each attach; subclasses supply save and may
	 * narrow canSave.
	 */
	public static abstract class Controller {
		protected final ListDialogFragment host;

		public Controller(ListDialogFragment host) {
			this.host = host;
		}

		abstract protected void save();

		protected boolean canSave() {
			long selectedId = getSelectedId();
			long originalId = host.getInitialSelectedId();
			// Example: initial id 5, selecting 5 gives false, selecting 7 gives true; a selection
			// of -1 is never savable.
			return selectedId >= 0 && selectedId != originalId;
		}

		protected void cancel() {
			host.dismiss();
		}

		protected long getSelectedId() {
			return host.getSelectedId();
		}
	}

	private String[] optionTitles;
	private long[] optionIds;
	private int layoutId;
	private int titleId;
	private int headerLayoutId = -1;
	private int positiveTitleId;
	/**
	 * initialSelectedId stays as read in onCreate for canSave to compare against, while selectedId
	 * follows each tap.
	 */
	private long initialSelectedId;
	private long selectedId;

	private RecyclerView recyclerView;
	private ModalSpinnyView spinner;
	private Button positiveButton;
	private boolean saveOnSelect;
	/**
	 * Set in onAttach and cleared in onDetach; onCreateView, selectOption and confirmSelection all
	 * call it, so they must run while attached.
	 */
	private Controller controller;

	/**
	 * Adapter position of the selected option, counting the header row; -1 when no option has
	 * selectedId.
	 */
	public int findSelectedIndex() {
		// Returns the first match; with a header and ids {3, 8, 9}, selected id 8 gives position
		// 2.
		for (int i = 0; i < optionIds.length; i++) {
			if (optionIds[i] == selectedId) return headerLayoutId != -1 ? i + 1 : i;
		}
		return -1;
	}

	public long getInitialSelectedId() { return initialSelectedId; }

	public long getSelectedId() { return selectedId; }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// setTargetFragment admits only ControllerProvider targets, so this cast holds; a new
		// controller is made on every attach.
		controller = ((ControllerProvider)getTargetFragment()).createController(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		controller = null;
	}

	private class BaseViewHolder extends RecyclerView.ViewHolder {
		public BaseViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class OptionViewHolder extends BaseViewHolder implements View.OnClickListener {
		/**
		 * Written in bindItem and read on click, so a reused holder reports the id of the row it
		 * last showed.
		 */
		private long optionId;
		private final TextView titleView;
		private final ImageView checkView;

		public OptionViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.title);
			checkView = itemView.findViewById(R.id.check);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			selectOption(optionId);
		}
	}

	private class HeaderViewHolder extends BaseViewHolder {
		public HeaderViewHolder(View itemView) {
			super(itemView);
		}
	}

	private class OptionsAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createRowViewHolder(parent, viewType);
		}

		public BaseViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
			// getItemViewType returns 0 only for the header at position 0.
			if (viewType == 0) {
				View itemView = LayoutInflater.from(parent.getContext()).inflate(headerLayoutId, parent, false);
				return new HeaderViewHolder(itemView);
			}

			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_row, parent, false);
			return new OptionViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(BaseViewHolder holder, int position) {
			bindItem(holder, position);
		}

		public void bindItem(BaseViewHolder holder, int position) {
			if (holder instanceof OptionViewHolder) {
				if (headerLayoutId != -1) {
					// Moves past the header so position indexes the option arrays: adapter
					// position 1 becomes option 0.
					position--;
				}
				OptionViewHolder optionHolder = (OptionViewHolder)holder;
				optionHolder.optionId = optionIds[position];
				optionHolder.titleView.setText(optionTitles[position]);
				// Selection look comes only from comparing with selectedId, so rows change only
				// when rebound.
				optionHolder.titleView.setSelected(optionHolder.optionId == selectedId);
				optionHolder.checkView.setVisibility(optionHolder.optionId == selectedId ? View.VISIBLE : View.GONE);
			}
		}

		@Override
		public int getItemViewType(int position) {
			return headerLayoutId != -1 && position == 0 ? 0 : 1;
		}

		@Override
		public long getItemId(int position) {
			// selectOption finds rows by item id, so ids must be stable; the header gets
			// Integer.MIN_VALUE, which an option with that same id would collide with.
			if (headerLayoutId != -1) {
				if (position == 0) {
					//reserved stable id for the header row
					return Integer.MIN_VALUE;
				} else {
					position--;
				}
			}
			return optionIds[position];
		}

		@Override
		public int getItemCount() {
			int size = optionIds.length;
			// One extra row for the header.
			return headerLayoutId != -1 ? size + 1 : size;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		optionIds = args.getLongArray("com.mivevex.option_ids");
		optionTitles = args.getStringArray("com.mivevex.option_titles");
		// Both start equal, so canSave stays false until a different row is picked.
		initialSelectedId = selectedId = args.getLong("com.mivevex.selected_id", -1);
		titleId = args.getInt("com.mivevex.title");
		positiveTitleId = args.getInt("com.mivevex.positive_title", R.string.save);
		layoutId = args.getInt("com.mivevex.layout_id");
		headerLayoutId = args.getInt("com.mivevex.header_layout_id", -1);
		saveOnSelect = args.getBoolean("com.mivevex.save_on_select", false);
		// The theme from the arguments is applied here, before the dialog is created.
		setStyle(STYLE_NORMAL, args.getInt("com.mivevex.theme"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId, container, false);

		recyclerView = view.findViewById(R.id.list);
		OptionsAdapter adapter = new OptionsAdapter();
		// Stable ids let findViewHolderForItemId in selectOption locate the visible rows.
		adapter.setHasStableIds(true);
		recyclerView.setAdapter(adapter);

		((TextView)view.findViewById(R.id.title)).setText(titleId);
		positiveButton = view.findViewById(R.id.positiveButton);
		positiveButton.setText(positiveTitleId);
		// Starts disabled under the default canSave, since the selection still equals the initial
		// one.
		positiveButton.setEnabled(controller.canSave());
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();
			}
		});
		// With saveOnSelect a tap saves directly; INVISIBLE keeps the button's space in the
		// layout.
		positiveButton.setVisibility(saveOnSelect ? View.INVISIBLE : View.VISIBLE);

		Button cancelButton = view.findViewById(R.id.cancel);
		// Layouts passed through setLayoutId may omit a cancel button.
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListDialogFragment.this.dismiss();
				}
			});
		}

		spinner = view.findViewById(R.id.spinner);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		View view = getView();
		if (view == null) return;

		Toolbar toolbar = view.findViewById(R.id.toolbar);
		// The toolbar is optional; setting it requires the host activity to be an
		// AppCompatActivity.
		if (toolbar != null) {
			((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		// Scrolling waits for the first layout because the list height is needed; the listener
		// removes itself so it runs once. With height 800 the selected row is placed 400 px from
		// the top.
		final int selectedIndex = findSelectedIndex();
		if (selectedIndex >= 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = recyclerView.getHeight();
					// The cast requires the list to use a LinearLayoutManager.
					LinearLayoutManager manager = (LinearLayoutManager)recyclerView.getLayoutManager();
					manager.scrollToPositionWithOffset(selectedIndex, height / 2);
				}
			});
		}
	}

	private void selectOption(long optionId) {
		OptionsAdapter adapter = (OptionsAdapter)recyclerView.getAdapter();
		// The old row is looked up before selectedId changes, since its id is lost afterwards;
		// either holder is null when its row is off screen and gets bound fresh when scrolled in.
		BaseViewHolder oldOptionHolder = (BaseViewHolder)recyclerView.findViewHolderForItemId(selectedId);
		selectedId = optionId;
		BaseViewHolder newOptionHolder = (BaseViewHolder)recyclerView.findViewHolderForItemId(optionId);

		if (oldOptionHolder != null) {
			// Passes the adapter position; bindItem subtracts the header itself.
			adapter.bindItem(oldOptionHolder, oldOptionHolder.getAdapterPosition());
		}
		if (newOptionHolder != null) {
			adapter.bindItem(newOptionHolder, newOptionHolder.getAdapterPosition());
		}

		updatePositiveButton();

		// Saves on every tap without consulting canSave, including a tap on the already selected
		// row.
		if (saveOnSelect) {
			controller.save();
		}
	}

	public void setSpinning(boolean yes) {
		if (assertionsOff || spinner != null) {
			spinner.show(yes);
		} else {
			throw new AssertionError();
		}
	}

	public void setSaving(boolean yes) {
		if (assertionsOff || spinner != null) {
			spinner.hide(yes);
		} else {
			throw new AssertionError();
		}
	}

	public void showSaveError(Throwable error) {
		// Leaves the saving state first, then shows the error's localized message in an alert with
		// one OK button.
		setSaving(false);
		new AlertDialog.Builder(getContext())
			.setTitle("Error Saving")
			.setMessage(error.getLocalizedMessage())
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
	}

	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		if (fragment instanceof ControllerProvider) {
			super.setTargetFragment(fragment, requestCode);
		} else {
			throw new AssertionError("target fragment for " + this + " must implement ConfigurationTargetFragment");
		}
	}

	public interface ControllerProvider {
		Controller createController(ListDialogFragment fragment);
	}

	private void updatePositiveButton() {
		positiveButton.setEnabled(controller.canSave());
	}

	private void confirmSelection() {
		// Re-checks canSave so a click does nothing without a new, valid selection.
		if (!controller.canSave()) return;
		controller.save();
	}
}
