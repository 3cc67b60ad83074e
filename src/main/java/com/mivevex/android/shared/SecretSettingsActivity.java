/*
 * A debug screen that lists every DebugSettings entry as a row and edits it in a dialog according
 * to its type. The list is the full settings set when the ArtistApp class is present on the
 * classpath, otherwise the base set. settingViews maps each setting to its row so that
 * refreshValue can redraw the displayed value after a dialog closes. While the activity exists, an
 * observer on the settings observable shows an alert for HelloResponse or Throwable notifications;
 * onDestroy unregisters it.
 */
package com.mivevex.android.shared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import app.debounce.DebugSettings;
import com.mivevex.artistapp.R;
import com.mivevex.shared.network.data.HelloResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SecretSettingsActivity extends BaseActivity {
  /**
   * One inflated row per setting; refreshValue looks rows up here, so it is filled before the
   * first refreshValue call for each setting.
   */
  private Map<DebugSettings.Setting, View> settingViews;
  private Observer settingsObserver;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_secret_settings);

    List<DebugSettings.Setting> allSettings;
    try {
      // only load ArtistApp settings if the class exists
      Class.forName("com.mivevex.artistapp.ArtistApp");
      allSettings = DebugSettings.getAllSettings();
    } catch (ClassNotFoundException ex) {
      allSettings = DebugSettings.getBaseSettings();
    }

    LinearLayout root = findViewById(R.id.settings_container);
    LayoutInflater inflater = LayoutInflater.from(this);
    settingViews = new HashMap<DebugSettings.Setting, View>(allSettings.size());

    for (final DebugSettings.Setting s : allSettings) {
      View v = inflater.inflate(R.layout.secret_setting_item, root, false);
      root.addView(v);

      TextView setting = v.findViewById(R.id.setting_title);
      setting.setText(s.getTitle());

      settingViews.put(s, v);
      refreshValue(s);

      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showEditDialog(s);
        }
      });
    }

    // Notifications of any other type are ignored; a HelloResponse shows its hello text and a
    // Throwable shows its message as the dialog title.
    settingsObserver = new Observer() {
      @Override
      public void update(Observable observable, Object o) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SecretSettingsActivity.this)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });

        if (o instanceof HelloResponse) {
          dialog.setTitle(((HelloResponse)o).getHello())
              .create()
              .show();
        } else if (o instanceof Throwable) {
          dialog.setTitle(((Throwable)o).getMessage())
              .create()
              .show();
        }
      }
    };

    DebugSettings.getSettingsObservable().addObserver(settingsObserver);
  }

  @Override
  protected void onDestroy() {
    DebugSettings.getSettingsObservable().deleteObserver(settingsObserver);
    super.onDestroy();
  }

  private void refreshValue(DebugSettings.Setting s) {
    TextView value = settingViews.get(s).findViewById(R.id.setting_value);
    value.setText(s.getDisplayValue());
  }

  /**
   * Dismissing the dialog refreshes the row, so a value changed by any button shows up at once.
   */
  private void showEditDialog(final DebugSettings.Setting s) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this)
        .setTitle(s.getTitle())
        .setMessage(s.getDescription())
        .setCancelable(true)
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface d) {
            refreshValue(s);
          }
        });

    // Boolean settings get two buttons, one for each value, and no text input.
    if (s instanceof DebugSettings.BooleanSetting) {
      final DebugSettings.BooleanSetting b = (DebugSettings.BooleanSetting)s;

      dialog.setPositiveButton("set true", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          b.setValue(true);
        }
      }).setNegativeButton("set false", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          b.setValue(false);
        }
      });
    } else if (s instanceof DebugSettings.StringSetting) {
      final DebugSettings.StringSetting str = (DebugSettings.StringSetting)s;
      final EditText input = new EditText(this);
      input.setText(str.getDisplayValue());

      dialog.setView(input).setPositiveButton("set", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          str.setValue(input.getText().toString());
        }
      });
    } else if (s instanceof DebugSettings.DoubleSetting) {
      final DebugSettings.DoubleSetting dbl = (DebugSettings.DoubleSetting)s;
      final EditText input = new EditText(this);
      input.setText(dbl.getDisplayValue());
      input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

      dialog.setView(input).setPositiveButton("set", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Unparsable input stores 0; for example "abc" sets the value to 0.0 and logs the
          // exception.
          final double d;
          try {
            d = Double.parseDouble(input.getText().toString());
          } catch (NumberFormatException ex) {
            LOG.warnThrowable(ex);
            dbl.setValue(0d);
            return;
          }

          dbl.setValue(d);
        }
      });
    } else if (s instanceof DebugSettings.ActionSetting) {
      DebugSettings.ActionSetting act = (DebugSettings.ActionSetting)s;
      act.execute();
      return;
    }

    // A setting of any other type gets a dialog with only its title and description.
    dialog.create().show();
  }
}
