package com.mivevex.android.shared;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mivevex.shared.util.BCLog;

/**
 * Base of the app's activities: an AppCompat activity with a toolbar helper.
 */
public class BaseActivity extends AppCompatActivity {

  protected static final BCLog LOG = BCLog.UI;

  /**
   * Makes the toolbar with the given id this activity's action bar; showUp shows its Up button,
   * which goes back.
   */
  public void setupToolbar(int toolbarId, boolean showUp) {
    Toolbar toolbar = findViewById(toolbarId);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(showUp);
    }
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Public, so that helpers in other packages (ImagePicker) can deliver a result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }
}
