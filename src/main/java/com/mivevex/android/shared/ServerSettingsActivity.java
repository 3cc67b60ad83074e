/*
 * A screen for choosing the production, staging or dev server and editing that environment's
 * fields, pre-filled from API. The radio group's listener shows only the selected environment's
 * fields. Saving validates the required fields, calls the matching API switch method and closes
 * the screen; if a check fails, the screen stays open with an error on the field. A button opens
 * SecretSettingsActivity.
 */
package com.mivevex.android.shared;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.mivevex.artistapp.R;
import com.mivevex.shared.network.API;

public class ServerSettingsActivity extends BaseActivity {

  private RadioGroup environmentGroup;
  private EditText devUrlField;
  /**
   * Holds the staging HTTP username, as read from and passed back to API.
   */
  private EditText stagingUrlField;
  private EditText stagingKeyField;
  private EditText stagingExtraField;
  private EditText prodUrlField;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_server_settings);

    environmentGroup = findViewById(R.id.server_type_group);
    // The listener uses the EditText fields, so they must all be found before the check() calls
    // below fire it.
    environmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateFieldVisibility(checkedId);
      }
    });

    devUrlField = findViewById(R.id.dev_subdomain);
    devUrlField.setText(API.getDevSubdomain());

    stagingUrlField = findViewById(R.id.staging_username);
    stagingUrlField.setText(API.getStagingHttpUsername());

    stagingKeyField = findViewById(R.id.staging_password);
    stagingKeyField.setText(API.getStagingHttpPassword());

    stagingExtraField = findViewById(R.id.staging_cookie);
    stagingExtraField.setText(API.getStagingWebappCookie());

    prodUrlField = findViewById(R.id.prod_cookie);
    prodUrlField.setText(API.getProdWebappCookie());

    switch (API.getServerType()) {
      case PROD:
        environmentGroup.check(R.id.radio_prod);
        break;
      case STAGING:
        environmentGroup.check(R.id.radio_staging);
        break;
      case DEV:
        environmentGroup.check(R.id.radio_dev);
        break;
    }
    // Also covers a server type with no matching case: nothing is checked, the id is -1 and every
    // field is hidden.
    updateFieldVisibility(environmentGroup.getCheckedRadioButtonId());

    findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveSettings();
      }
    });

    findViewById(R.id.secret_settings_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(ServerSettingsActivity.this, SecretSettingsActivity.class));
      }
    });
  }

  /**
   * Exactly one environment's fields are visible; an unknown id hides all of them.
   */
  private void updateFieldVisibility(int radioId) {
    boolean showDev = radioId == R.id.radio_dev;
    boolean showStaging = radioId == R.id.radio_staging;
    boolean showProd = radioId == R.id.radio_prod;

    devUrlField.setVisibility(showDev ? View.VISIBLE : View.GONE);
    stagingKeyField.setVisibility(showStaging ? View.VISIBLE : View.GONE);
    stagingUrlField.setVisibility(showStaging ? View.VISIBLE : View.GONE);
    stagingExtraField.setVisibility(showStaging ? View.VISIBLE : View.GONE);
    prodUrlField.setVisibility(showProd ? View.VISIBLE : View.GONE);
  }

  private void saveSettings() {
    final int checkedId = environmentGroup.getCheckedRadioButtonId();

    if (checkedId == R.id.radio_prod) {
      // The production cookie is passed through even when empty.
      API.switchToProduction(prodUrlField.getText().toString());
    } else if (checkedId == R.id.radio_staging) {
      final String username = stagingUrlField.getText().toString();
      final String password = stagingKeyField.getText().toString();
      final String cookie = stagingExtraField.getText().toString();

      // Staging requires a username and a password; the cookie may be empty.
      if (TextUtils.isEmpty(username)) {
        stagingUrlField.setError("Can't be empty");
        stagingUrlField.requestFocus();
        return;
      } else if (TextUtils.isEmpty(password)) {
        stagingKeyField.setError("Can't be empty");
        stagingKeyField.requestFocus();
        return;
      }

      API.switchToStaging(username, password, cookie);
    } else if (checkedId == R.id.radio_dev) {
      final String subdomain = devUrlField.getText().toString();
      if (TextUtils.isEmpty(subdomain)) {
        devUrlField.setError("Can't be empty");
        devUrlField.requestFocus();
        return;
      }

      API.switchToDev(subdomain);
    } else {
      // No radio button checked falls back to production with a null cookie.
      LOG.warn("Unknown checked radio button id", checkedId, "; using prod");
      API.switchToProduction(null);
    }

    // Reached only after one of the API switch calls; validation failures return before this and
    // keep the screen open.
    finish();
  }
}
