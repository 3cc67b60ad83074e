/*
 * Shows a dialog with a single text field, configured through a Bundle that EditTextDialogBuilder
 * assembles, and delegates validation and saving to a presenter that the target fragment creates
 * on attach. onCreate reads the arguments, and onCreateView fills the layout and lets the
 * presenter bind to the field. Each text change then re-evaluates whether the positive button is
 * enabled. A save from the button, or from the editor action on a single-line field, hides the
 * keyboard and calls the presenter's save. Failures come back through showError, which shows an
 * alert and reopens the keyboard. The builder's show sets the target fragment before showing,
 * which onAttach requires.
 */
package com.mivevex.android.shared.widget;

import com.mivevex.artistapp.R;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;


import com.mivevex.shared.util.BCLog;

// Dialog for editing a single text value
public class EditTextDialogFragment extends AppCompatDialogFragment implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Base for the dialog's logic. Subclasses implement save and may override the hooks below to
     * bind the field or to change the length and change-required rules.
     */
    public abstract static class EditTextPresenter {
        protected final EditTextDialogFragment fragment;

        public EditTextPresenter(EditTextDialogFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Combines three checks. With initial text "abc", a minimum of 2 and a maximum of 5: "abc"
         * fails because nothing changed, "abcd" passes, and "abcdef" fails at length 6. Making
         * isChangeRequired return false lets unchanged text pass.
         */
        protected boolean isValid() {
            String newText = fragment.getText();
            boolean hasChanges = !fragment.getInitialText().equals(newText);
            boolean hasMinLength = newText.length() >= getMinLength();
            boolean hasMaxLength = !(getMaxLength() > 0 && newText.length() > getMaxLength());

            return (!isChangeRequired() || hasChanges) && hasMinLength && hasMaxLength;
        }

        protected void dismissDialog() {
            fragment.dismiss();
        }

        protected String getText() {
            return fragment.getText();
        }

        /**
         * Called once from onCreateView, before the initial text is set and before the dialog's
         * own listeners are added.
         */
        protected void bindEditText(EditText editText) {

        }

        protected boolean isChangeRequired() {
            return true;
        }

        /**
         * Zero by default, so any length, including empty text, meets the minimum.
         */
        protected int getMinLength() {
            return 0;
        }

        /**
         * Zero or less means isValid applies no upper limit.
         */
        protected int getMaxLength() {
            return 0;
        }
        protected abstract void save();
    }

    public interface EditTextTargetFragment {
        EditTextPresenter createPresenter(EditTextDialogFragment fragment);
    }


    // bits for building
    public static class EditTextDialogBuilder {

        private int title;
        private String message;

        private int layoutId = R.layout.edit_text_dialog;
        private String text = null;
        private String prefix = null;
        private String tag = "edit_text_dialog_fragment";
        private int theme = R.style.dialog_theme;
        private int positiveTitle = R.string.default_positive_title;
        private String extra = null;

        public EditTextDialogBuilder(int title) {
            this.title = title;
        }

        public EditTextDialogBuilder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public EditTextDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public EditTextDialogBuilder setText(String text) {
            this.text = text;
            return this;
        }

        public EditTextDialogBuilder setPrefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public EditTextDialogBuilder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        /**
         * Optional strings are added only when set, while title, positive title, layout and theme
         * are always written under the keys that onCreate reads. configureArguments runs after the
         * standard keys, so a subclass can add or overwrite entries before create() supplies the
         * fragment.
         */
        public EditTextDialogFragment build() {
            Bundle args = new Bundle();
            if (this.text != null) {
                args.putString("com.mivevex.text", this.text);
            }
            args.putInt("com.mivevex.title", title);
            if (this.message != null) {
                args.putString("com.mivevex.message", this.message);
            }
            if (this.prefix != null) {
                args.putString("com.mivevex.prefix", this.prefix);
            }
            args.putInt("com.mivevex.positive_title", positiveTitle);
            args.putInt("com.mivevex.layout_id", layoutId);
            args.putInt("com.mivevex.theme", theme);
            if (this.extra != null) {
                args.putString("com.mivevex.extra", this.extra);
            }
            configureArguments(args);

            EditTextDialogFragment fragment = create();
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Sets the target before showing so that onAttach can build the presenter.
         * setTargetFragment throws if the target does not implement EditTextTargetFragment.
         */
        public EditTextDialogFragment show(FragmentManager manager, Fragment target, int requestCode) {
            EditTextDialogFragment dialog = build();

            dialog.setTargetFragment(target, requestCode);
            dialog.show(manager, tag);

            return dialog;
        }

        /**
         * Overridable factory, so a builder subclass can produce a dialog subclass that receives
         * the same arguments.
         */
        public EditTextDialogFragment create() {
            return new EditTextDialogFragment();
        }

        public void configureArguments(Bundle args) {
        }
    }

    /**
     * Set only between onAttach and onDetach.
     */
    private EditTextPresenter presenter;

    private int positiveTitle;
    private String initialText;
    private String prefix;
    private int title;
    private String message;
    private int layoutId;
    private String extra;

    private EditText editText;
    private Button positiveButton;

    private ModalSpinnyView spinner;


    // Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        presenter = ((EditTextTargetFragment) getTargetFragment()).createPresenter(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        presenter = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Expects the arguments the builder writes. A missing text key becomes an empty string, so
        // the presenter's comparisons and length checks work on a non-null value.
        initialText = args.getString("com.mivevex.text", "");
        prefix = args.getString("com.mivevex.prefix");
        title = args.getInt("com.mivevex.title");
        message = args.getString("com.mivevex.message");
        positiveTitle = args.getInt("com.mivevex.positive_title", R.string.default_positive_title);
        layoutId = args.getInt("com.mivevex.layout_id");
        extra = args.getString("com.mivevex.extra");
        // The builder always writes the theme key, so its default theme applies unless a subclass
        // changes it in configureArguments.
        this.setStyle(STYLE_NORMAL, args.getInt("com.mivevex.theme"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();

        if (window != null) {
            // Keeps the keyboard shown and resizes the window so the field and buttons are laid
            // out above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            BCLog.UI.warn(this, "dialog window was null in onCreateView()");
        }

        View view = inflater.inflate(layoutId, container, false);
        editText = view.findViewById(R.id.edit_text);

        // The presenter sees the field before it is filled. The listeners are added after setText,
        // so filling the field does not reach updateSaveButton while positiveButton is still
        // unassigned.
        presenter.bindEditText(editText);;
        editText.setText(initialText);
        editText.setOnEditorActionListener(this);
        editText.addTextChangedListener(this);

        TextView prefixText = view.findViewById(R.id.prefix);
        // Prefix and message views are optional in custom layouts; when present, each is hidden if
        // its argument was not given.
        if (prefixText != null) {
            if (prefix != null) {
                prefixText.setText(prefix);
            } else {
                prefixText.setVisibility(View.GONE);
            }
        }

        TextView messageText = view.findViewById(R.id.message);
        if (messageText != null) {
            if (message != null) {
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message);
            } else {
                messageText.setVisibility(View.GONE);
            }
        }

        final TextView titleText = view.findViewById(R.id.title);
        if (titleText != null)
            titleText.setText(title);

        positiveButton = view.findViewById(R.id.positive_button);
        // positiveTitle is a string resource id, defaulting to default_positive_title. The enabled
        // state set next is then kept current by afterTextChanged.
        positiveButton.setText(positiveTitle);

        // enable only if the presenter reports it valid
        positiveButton.setEnabled(presenter.isValid());

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        final Button cancelButton = view.findViewById(R.id.negative_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        spinner = view.findViewById(R.id.spinner);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted to run after layout. The cursor goes to the end of the current text, position 5
        // for "hello", before the field takes focus and the keyboard is requested.
        editText.post(new Runnable() {
            @Override
            public void run() {
                // move cursor to the end of the text, show keyboard
                editText.setSelection(editText.getText().length());
                focusAndShowKeyboard(editText);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        if (view == null) {
            return;
        }

        // set up toolbar, if we have one
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Needs an AppCompatActivity host when the layout has a toolbar; the navigation icon
        // dismisses the dialog.
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    public String getText() {
        return editText.getText().toString();
    }

    public String getInitialText() {
        return this.initialText;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setSpinnerActive(boolean active) {
        assert spinner != null;

        spinner.show(active);
    }

    public void setSaving(boolean saving) {
        assert spinner != null;

        spinner.hide(saving);
    }

    /**
     * Ends the saving state, refocuses the field and shows the throwable's localized message in an
     * alert. Dismissing the alert brings the keyboard back for another attempt.
     */
    public void showError(Throwable e) {
        setSaving(false);

        editText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error Saving")
                .setMessage(e.getLocalizedMessage())
                .setPositiveButton(R.string.error_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        focusAndShowKeyboard(editText);
                    }
                })
                .create()
                .show();
    }


    // Fragment

    @Override
    public void setTargetFragment(Fragment target, int requestCode) {
        // Fails immediately for a target that cannot create an EditTextPresenter, instead of later
        // at the cast in onAttach.
        if (!(target instanceof EditTextTargetFragment)) {
            throw new AssertionError("target fragment for " + this + " must implement ConfigurationTargetFragment");
        }

        super.setTargetFragment(target, requestCode);
    }


    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateSaveButton();
    }


    // OnEditorActionListener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // single-line input saves on the editor action
        if ((v.getInputType() & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            // Consumes the action after attempting a save; invalid input simply leaves the dialog
            // open.
            save();
            return true;
        } else {
            // Multi-line fields return false, leaving the action to the default handling.
            return false;
        }
    }


    // Impl

    public void focusAndShowKeyboard(View view) {
        // Does nothing once the fragment is detached, since the input method service is reached
        // through the activity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        view.requestFocus();

        // show keyboard
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);

    }

    private void updateSaveButton() {
        // enable or disable based on presenter for any changes
        positiveButton.setEnabled(presenter.isValid());
    }

    /**
     * Invalid input never reaches presenter.save. Valid input first drops focus from the field and
     * hides the keyboard, then the presenter performs the save.
     */
    private void save() {
        if (!presenter.isValid()) {
            return;
        }

        // hide keyboard
        editText.clearFocus();
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // delegate save
        presenter.save();
    }

}
