/*
 * Shows a dialog with up to five text fields, prefilled from string arguments, and hands
 * validation and saving to a presenter that the target fragment creates when the dialog attaches.
 * Rows after the first start hidden unless an initial value fills them, and the add-row link
 * reveals them one at a time. Every text change asks the presenter again whether the Save button
 * should be enabled, and saving hides the keyboard before calling the presenter's save. The
 * presenter reads the compacted non-empty values through getValues and reports failures back
 * through showFieldError, showExceptionError and the spinner methods. setTargetFragment must
 * receive a ConfigurationTargetFragment before the dialog attaches, because onAttach builds the
 * presenter from it.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Dialog for editing up to five text values
public class ConfigurationDialogFragment extends AppCompatDialogFragment implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Base for the logic behind the dialog. Subclasses supply save(), and by default the input is
     * valid whenever the compacted values differ from the initial ones.
     */
    public abstract static class ConfigurationPresenter {
        protected final ConfigurationDialogFragment fragment;

        public ConfigurationPresenter(ConfigurationDialogFragment fragment) {
            this.fragment = fragment;
        }

        protected boolean isValid() {
            return fragment.hasChanges();
        }

        protected void dismissDialog() {
            fragment.dismiss();
        }

        protected String[] getValues() {
            return fragment.getValues();
        }

        protected abstract void save();
    }

    /**
     * Implemented by the target fragment so the dialog can ask it for a presenter bound to this
     * dialog instance.
     */
    public interface ConfigurationTargetFragment {
        ConfigurationPresenter createPresenter(ConfigurationDialogFragment fragment);
    }

    /**
     * Set only between onAttach and onDetach; the view callbacks that call it assume the fragment
     * is attached.
     */
    private ConfigurationPresenter presenter;

    /**
     * Compacted initial values. It stays empty when no arguments are given, so every row but the
     * first starts hidden.
     */
    private String[] initialValues = new String[0];
    private Button saveButton;

    private ModalSpinnyView spinner;

    /**
     * Character limit applied by validateField; a value of zero or less turns the check off.
     */
    int initialMaxLength = 100;
    int maxLength = initialMaxLength;
    /**
     * Replaced in onCreate when a layout argument is present. Any such layout must contain the
     * view ids that onCreateView looks up.
     */
    int layoutId = R.layout.configuration_dialog;

    // layout elements
    EditText firstEdit;
    View secondRow;
    EditText secondEdit;
    View thirdRow;
    EditText thirdEdit;
    View fourthRow;
    EditText fourthEdit;
    View fifthRow;
    EditText fifthEdit;
    TextView addRowLink;


    // Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The target must already be set, because the presenter is created here and onCreateView
        // calls it.
        presenter = ((ConfigurationTargetFragment) getTargetFragment()).createPresenter(this);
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
        // Keys run from "com.mivevex.text0" to "com.mivevex.text4". Missing keys are skipped, so
        // the list is compacted: if only text0 and text2 are set, you get two values at positions
        // 0 and 1.
        List<String> providedArgs = new ArrayList<>(5);
        if (args != null) {
            for (int i = 0; i < 5; i++) {
                String arg = args.getString("com.mivevex.text" + i);
                if (arg != null) {
                    providedArgs.add(arg);
                }
            }
            initialValues = providedArgs.toArray(new String[providedArgs.size()]);

            // Callers may supply a different layout; without the key the default dialog layout is
            // used.
            layoutId = args.getInt("com.mivevex.layout", R.layout.configuration_dialog);
        }

        setStyle(STYLE_NORMAL, R.style.dialog_theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(layoutId, container, false);

        // save button
        saveButton = view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        final Button cancelButton = view.findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // next row on click listener
        addRowLink = view.findViewById(R.id.add_row);
        addRowLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextRow();
            }
        });

        // initialize edit texts with the initial values,
        // hide rows as appropriate based on length of initial values, add listeners
        firstEdit = view.findViewById(R.id.value_edit_1);
        // The first row is always visible, and each later row is shown only when an initial value
        // exists for it. Three values therefore show rows one to three and hide rows four and
        // five.
        if (initialValues.length > 0) {
            firstEdit.setText(initialValues[0]);
        }

        secondRow = view.findViewById(R.id.value_row_2);
        secondEdit = view.findViewById(R.id.value_edit_2);
        if (initialValues.length > 1) {
            secondEdit.setText(initialValues[1]);
        } else {
            secondRow.setVisibility(View.GONE);
        }

        thirdRow = view.findViewById(R.id.value_row_3);
        thirdEdit = view.findViewById(R.id.value_edit_3);
        if (initialValues.length > 2) {
            thirdEdit.setText(initialValues[2]);
        } else {
            thirdRow.setVisibility(View.GONE);
        }


        fourthRow = view.findViewById(R.id.value_row_4);
        fourthEdit = view.findViewById(R.id.value_edit_4);
        if (initialValues.length > 3) {
            fourthEdit.setText(initialValues[3]);
        } else {
            fourthRow.setVisibility(View.GONE);
        }

        fifthRow = view.findViewById(R.id.value_row_5);
        fifthEdit = view.findViewById(R.id.value_edit_5);
        if (initialValues.length > 4) {
            fifthEdit.setText(initialValues[4]);
            // With all five rows in use there is nothing left to add, so the link is hidden from
            // the start.
            addRowLink.setVisibility(View.GONE);
        } else {
            fifthRow.setVisibility(View.GONE);
        }

        // Listeners are attached after the initial setText calls, so prefilling the fields does
        // not trigger updateSaveButton.
        firstEdit.setOnEditorActionListener(this);
        firstEdit.addTextChangedListener(this);
        secondEdit.setOnEditorActionListener(this);
        secondEdit.addTextChangedListener(this);
        thirdEdit.setOnEditorActionListener(this);
        thirdEdit.addTextChangedListener(this);
        fourthEdit.setOnEditorActionListener(this);
        fourthEdit.addTextChangedListener(this);
        fifthEdit.setOnEditorActionListener(this);
        fifthEdit.addTextChangedListener(this);

        // enable button only if the presenter reports it valid
        saveButton.setEnabled(presenter.isValid());

        // spinner
        spinner = view.findViewById(R.id.spinner);

        return view;
    }

    /**
     * Reveals the first hidden row, in the order two to five, and focuses its field. Once row five
     * is shown the link is hidden, and any later call changes nothing. Rows are never hidden
     * again, so the visible rows stay contiguous from the top.
     */
    public void showNextRow() {
        // Show the next available input field
        if (secondRow.getVisibility() == View.GONE) {
            secondRow.setVisibility(View.VISIBLE);
            secondEdit.requestFocus();
        } else if (thirdRow.getVisibility() == View.GONE) {
            thirdRow.setVisibility(View.VISIBLE);
            thirdEdit.requestFocus();
        } else if (fourthRow.getVisibility() == View.GONE) {
            fourthRow.setVisibility(View.VISIBLE);
            fourthEdit.requestFocus();
        } else if (fifthRow.getVisibility() == View.GONE) {
            fifthRow.setVisibility(View.VISIBLE);
            fifthEdit.requestFocus();

            addRowLink.setVisibility(View.GONE);
        }

    }

    /**
     * The && chain stops at the first failing field, so with applyErrorHint set only that field
     * gets an error. If fields two and four are both too long, only field two is marked.
     */
    public boolean validateAll(boolean applyErrorHint) {
        return validateField(firstEdit, applyErrorHint) &&
                validateField(secondEdit, applyErrorHint) &&
                validateField(thirdEdit, applyErrorHint) &&
                validateField(fourthEdit, applyErrorHint) &&
                validateField(fifthEdit, applyErrorHint);
    }

    /**
     * A null target counts as valid. With maxLength 100, a 101-character text fails and, when
     * applyErrorHint is true, shows the formatted length message; a 100-character text passes.
     */
    public boolean validateField(EditText target, boolean applyErrorHint) {
        if (target == null) {
            return true;
        }
        final Editable text = target.getText();
        if (maxLength > 0 && text.length() > maxLength) {
            if (applyErrorHint) {
                // set the message and show the error
                target.setError(getString(R.string.max_length_error, maxLength));
            }
            return false;
        }
        return true;
    }

    /**
     * Reads all five fields whether or not their rows are visible and drops empty strings, so
     * positions shift. Fields "a", "", "c" give ["a", "c"].
     */
    public String[] getValues() {
        List<String> values = new ArrayList<>(5);
        final String first = firstEdit.getText().toString();
        if (!first.isEmpty()) {
            values.add(first);
        }
        final String second = secondEdit.getText().toString();
        if (!second.isEmpty()) {
            values.add(second);
        }
        final String third = thirdEdit.getText().toString();
        if (!third.isEmpty()) {
            values.add(third);
        }
        final String fourth = fourthEdit.getText().toString();
        if (!fourth.isEmpty()) {
            values.add(fourth);
        }
        final String fifth = fifthEdit.getText().toString();
        if (!fifth.isEmpty()) {
            values.add(fifth);
        }

        return values.toArray(new String[values.size()]);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted so that the selection and the keyboard request run after the view is laid out and
        // attached to a window; this repeats on every resume.
        firstEdit.post(new Runnable() {
            @Override
            public void run() {
                // select all initial text, show keyboard
                firstEdit.selectAll();
                focusAndShowKeyboard(firstEdit);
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
        // The cast requires the host activity to be an AppCompatActivity whenever the layout
        // includes a toolbar. The navigation icon just closes the dialog.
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

    /**
     * Compares compacted lists, so only the content and order of non-empty values count. With
     * initial ["a", "b"], clearing field one and keeping "b" gives ["b"], which is a change.
     * Clearing field one and typing "a" into field two gives ["a", "b"] again, which is not a
     * change.
     */
    public Boolean hasChanges() {
        String[] values = getValues();
        return !Arrays.equals(values, initialValues);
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
     * Turns the saving state off, then marks and focuses the field at zero-based index 0 to 4. Any
     * other index, such as -1, falls through to an alert that shows the message.
     */
    public void showFieldError(String message, int field) {
        setSaving(false);

        switch (field) {
            case 0: {
                firstEdit.setError(message);
                firstEdit.requestFocus();
                break;
            }
            case 1: {
                secondEdit.setError(message);
                secondEdit.requestFocus();
                break;
            }
            case 2: {
                thirdEdit.setError(message);
                thirdEdit.requestFocus();
                break;
            }
            case 3: {
                fourthEdit.setError(message);
                fourthEdit.requestFocus();
                break;
            }
            case 4: {
                fifthEdit.setError(message);
                fifthEdit.requestFocus();
                break;
            }
            default: {
                // if we don't have a matching field, show an alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Error Saving")
                        .setMessage(message)
                        .setPositiveButton(R.string.error_dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
            }
        }
    }

    /**
     * Routes to showFieldError, using the exception's localized message as the error text.
     */
    public void showExceptionError(Exception e, int field) {
        showFieldError(e.getLocalizedMessage(), field);
    }

    // Fragment

    @Override
    public void setTargetFragment(Fragment target, int requestCode) {
        // Rejects at once any target that does not implement ConfigurationTargetFragment, so a
        // wrong target fails here rather than at the presenter cast in onAttach.
        if (!(target instanceof ConfigurationTargetFragment)) {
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
        // Runs after every edit in any of the five fields, so the Save button follows
        // presenter.isValid() as the user types.
        updateSaveButton();
    }


    // OnEditorActionListener

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves editor actions to default handling, so no keyboard action
        // triggers a save here.
        return false;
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
        saveButton.setEnabled(presenter.isValid());
    }

    /**
     * Checks validity again before saving, so presenter.save is reached only while the presenter
     * reports the input valid.
     */
    private void save() {
        // safety check
        if (!presenter.isValid()) {
            return;
        }

        // move focus
        final View view = getView();
        // Moves focus to an optional focus-holder view so that no field keeps it after saving;
        // layouts without that view skip this step.
        View newFocus = view != null ? view.findViewById(R.id.focus_holder) : null;
        if (newFocus != null) {
            newFocus.requestFocus();
        }

        // hide keyboard
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // All fields share the dialog window, so the first field's window token hides the keyboard
        // whichever field had it open.
        imm.hideSoftInputFromWindow(firstEdit.getWindowToken(), 0);

        // delegate save
        presenter.save();
    }

}
