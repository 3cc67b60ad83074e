package com.mivevex.artistapp.login;

import android.os.Bundle;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.User;

/**
 * Hosts the band switcher; back navigation is gated by the logged-in selected band and by
 * backBlocked.
 */
public class BandSwitcherActivity extends BaseActivity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.band_switcher_activity);
	}

	// back is ignored without a selected band or while a band is being loaded
	@Override public void onBackPressed() {
		if(User.getLoggedInSelectedBand() != null && !backBlocked) {
			super.onBackPressed();
		}
	}

	/**
	 * Set by the fragment while a band switch is pending and cleared only when that switch fails.
	 */
	private boolean backBlocked;

	public void setBackBlocked(boolean isBlocked) {
		this.backBlocked = isBlocked;
	}
}
