/*
 * Connects LoginActivity to its layout. The constructor looks up each required view by ID, stores
 * it in the activity's fields, and wires the sign-in and forgot-password buttons to attemptLogin
 * and onForgotPasswordClick through debouncing click listeners. unbind reverses this by nulling
 * the fields and detaching both listeners, and it may be called only once.
 */
package com.mivevex.artistapp.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * The clickable views are kept so that unbind can remove their listeners.
   */
  private View signInButtonView;

  private View forgotPasswordButtonView;

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the described field if the view is missing or of the
    // wrong type.
    target.mLogo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'mLogo'", ImageView.class);
    target.mEmailView = Utils.findRequiredViewAsType(source, R.id.email, "field 'mEmailView'", EditText.class);
    target.mPasswordView = Utils.findRequiredViewAsType(source, R.id.password, "field 'mPasswordView'", EditText.class);
    target.mAuthCodeView = Utils.findRequiredViewAsType(source, R.id.authcode, "field 'mAuthCodeView'", EditText.class);
    view = Utils.findRequiredView(source, R.id.email_sign_in_button, "field 'mSignInButton' and method 'attemptLogin'");
    target.mSignInButton = Utils.castView(view, R.id.email_sign_in_button, "field 'mSignInButton'", Button.class);
    signInButtonView = view;
    // The debouncing listener drops taps that arrive in quick succession, in addition to the
    // loggingIn guard in attemptLogin.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.attemptLogin();
      }
    });
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ModalSpinnyView.class);
    view = Utils.findRequiredView(source, R.id.forgot_password_button, "method 'onForgotPasswordClick'");
    forgotPasswordButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPasswordClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogo = null;
    target.mEmailView = null;
    target.mPasswordView = null;
    target.mAuthCodeView = null;
    target.mSignInButton = null;
    target.mSpinny = null;

    signInButtonView.setOnClickListener(null);
    signInButtonView = null;
    forgotPasswordButtonView.setOnClickListener(null);
    forgotPasswordButtonView = null;
  }
}
