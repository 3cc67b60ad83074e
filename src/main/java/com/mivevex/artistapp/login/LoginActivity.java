/*
 * Signs an artist in with email, password and, when the server asks for it, an auth code, then
 * routes to the band switcher or straight to the main activity. attemptLogin hands the fields to
 * Login and reacts in its callback; the loggingIn flag keeps a second attempt from starting until
 * a failure resets it. A failure produces a dialog whose dismissal focuses the field to correct,
 * except a missing auth code, which only reveals that field. A separate dialog collects an email
 * for a password reset, which a background task sends.
 */
package com.mivevex.artistapp.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.ServerSettingsActivity;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.android.shared.widget.SecretTapListener;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.SafeAsyncTask;

import java.io.IOException;

public class LoginActivity extends BaseActivity {

	// UI references.
	@BindView(R.id.email) EditText mEmailView;
	@BindView(R.id.password) EditText mPasswordView;
	@BindView(R.id.authcode) EditText mAuthCodeView;
	@BindView(R.id.email_sign_in_button) Button mSignInButton;
	@BindView(R.id.spinny) ModalSpinnyView mSpinny;
	@BindView(R.id.logo) ImageView mLogo;

	/**
	 * Set when a login starts and cleared only in onFailure; a success navigates away instead of
	 * clearing it.
	 */
	private boolean loggingIn;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ButterKnife.bind(this);

		// Set up the login form.
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// GO comes from the soft keyboard's action button and IME_NULL is what an Enter
				// key reports, so both submit the form.
				if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mAuthCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Same submit handling as the password field, for when the auth code is the last
				// field filled in.
				if (id == EditorInfo.IME_ACTION_GO || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		// hide Auth code UI by default
		mAuthCodeView.setVisibility(View.GONE);

		// secret taps on the logo open the server settings
		new SecretTapListener(mLogo, 3, new Runnable() {
			@Override public void run() {
				Intent intent = new Intent(LoginActivity.this, ServerSettingsActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override protected void onResume() {
		super.onResume();
		// Both calls run on every resume, not only when the activity is created.
		ArtistApp.getInstance().initAppCenter(this);
		SyncController.getInstance().checkStatus();
	}

	/**
	 * Logs in with the entered credentials; ignored while a login is in progress.
	 */
	@OnClick void attemptLogin() {
		if (loggingIn) {
			// One login at a time buddy
			LOG.debug("LoginActivity: attemptLogin called while already logging in. Ignoring.");
			return;
		}

		// Store values at the time of the login attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();

		String authCode;
		// A hidden field sends no code, so the first attempt goes without one; only after
		// MissingAuthCode reveals the field does its text get sent.
		if(mAuthCodeView.getVisibility() == View.VISIBLE) {
			authCode = mAuthCodeView.getText().toString();
		} else {
			authCode = null;
		}

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

		setLoading(true);
		loggingIn = true;

		Login.getInstance().login(email, password, authCode, new Login.LoginCallback() {
			@Override public void onSuccess() {
				User user = User.getLoggedInUser();
				assert user != null;
				// A user with no selected band yet is sent to the band switcher before the main
				// screen.
				if(user.getSelectedBand() == null) {
					ArtistApp.getInstance().showBandSwitcher(LoginActivity.this, true);
				} else {
					ArtistApp.getInstance().showMainActivity();
				}
			}

			@Override public void onFailure(Throwable throwable) {
				if(isDestroyed()) {
					// our Activity is gone; nothing to do here
					return;
				}
				// Reset before the error is examined so the form can be submitted again, including
				// after the MissingAuthCode early return below.
				setLoading(false);
				loggingIn = false;

				String message;
				final EditText focusTarget;
				// Known login errors choose a localized message and the field to refocus; any
				// other throwable shows its own message with no field focused.
				if (throwable instanceof Login.LoginException) {
					switch(((Login.LoginException)throwable).getError()){
						case BadUsername:
							message = getString(R.string.error_unknown_username);
							focusTarget = mEmailView;
							break;
						case BadPassword:
							message = getString(R.string.error_incorrect_password);
							focusTarget = mPasswordView;
							break;
						case BadAuthCode:
							message = getString(R.string.error_incorrect_auth_code);
							focusTarget = mAuthCodeView;
							break;
						case MissingAuthCode:
							// show the auth code field
							mAuthCodeView.setVisibility(View.VISIBLE);
							mAuthCodeView.requestFocus();
							// No dialog here; the user fills in the newly visible code and submits
							// again.
							return;
						case WrongAccountType:
							message = getString(R.string.not_an_artist_account);
							focusTarget = mEmailView;
							break;
						default:
							LOG.error("Unknown login error type", throwable);
							message = getString(R.string.unknown_login_error);
							focusTarget = null;
							break;
					}
				} else {
					message = throwable.getLocalizedMessage();
					focusTarget = null;
				}

				new AlertDialog.Builder(LoginActivity.this)
					.setTitle(R.string.login_failed_dialog_title)
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						// Focus and the keyboard wait for dismissal so they land on the form
						// rather than behind the dialog.
						@Override public void onDismiss(DialogInterface dialog) {
							if(focusTarget != null) {
								focusTarget.requestFocus();
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.showSoftInput(focusTarget, 0);
							}
						}
					})
					.create()
					.show();
			}
		});
	}

	/**
	 * Builds a fresh email field each time, so reopening after the empty-input warning starts
	 * blank.
	 */
	@OnClick void onForgotPasswordClick() {
		final EditText emailInput = new EditText(this, null, 0, R.style.forgotPasswordEditTextStyle);
		emailInput.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		new AlertDialog.Builder(this)
			.setView(emailInput)
			.setTitle(R.string.forgot_password_dialog_title)
			.setMessage(R.string.forgot_password_dialog_message)
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.send_password_reset_button, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Only emptiness is checked; the text is sent untrimmed, so a field holding
					// only spaces is accepted.
					if (emailInput.getText().toString().isEmpty()) {
						// warn for forgetting to do/put in anything
						new AlertDialog.Builder(LoginActivity.this)
							.setTitle(R.string.password_reset_dialog_title)
							.setMessage(R.string.forgot_password_empty_message)
							.setCancelable(true)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									// restart the original dialog
									onForgotPasswordClick();
								}
							})
							.create()
							.show();
					} else {
						// request the password reset
						sendPasswordReset(emailInput.getText().toString());
					}
				}
			})
			.create()
			.show();

		// Posted so the focus request runs once the dialog has attached the field.
		emailInput.post(new Runnable() {
			@Override public void run() {
				emailInput.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(emailInput, 0);
			}
		});
	}

	/**
	 * Sends the reset request off the main thread; onPostExecute reads mThrowable, which is null
	 * on success, to choose the dialog.
	 */
	private void sendPasswordReset(final String email) {
		new SafeAsyncTask<Void>() {
			@Override protected Void doInBackground() throws HttpRequestException, IOException, InterruptedException {
				API.getInstance().login.forgotPassword(email)
					.call();
				return null; // no result
			}

			@Override protected void onPostExecute(Void result) {
				// Skips the dialogs if the activity was destroyed while the request ran.
				if (isDestroyed()) {
					return;
				}

				if (mThrowable == null) {
					new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.password_reset_dialog_title)
						.setMessage(R.string.password_reset_message)
						.setCancelable(true)
						.setPositiveButton(R.string.ok, null)
						.create()
						.show();
				} else if (mThrowable instanceof GsonErrorResponseException) {
					// An error response parsed from the server gets a fixed message, while any
					// other failure shows its own localized message.
					new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.reset_password_failed)
						.setMessage(R.string.forgot_password_fail_message)
						.setCancelable(true)
						.setPositiveButton(R.string.ok, null)
						.create()
						.show();
				} else {
					new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.reset_password_failed)
						.setMessage(mThrowable.getLocalizedMessage())
						.setCancelable(true)
						.setPositiveButton(R.string.ok, null)
						.create()
						.show();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // execute in parallel
	}

	/**
	 * Only shows or hides the modal spinner; the caller tracks loggingIn separately.
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			mSpinny.show(true);
		} else {
			mSpinny.hide(true);
		}
	}

}
