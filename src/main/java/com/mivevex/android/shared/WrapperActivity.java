/*
 * Opens a screen showing one fragment chosen at launch. launch and launchForResult put the
 * caller's arguments and the fragment's class name into the intent. onCreate builds a full-size
 * container, and on a fresh start wrapFragment reads the name back, constructs the fragment
 * through its public no-argument constructor and puts it in that container.
 */
package com.mivevex.android.shared;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.mivevex.artistapp.R;
import com.mivevex.shared.util.BCLog;

/**
 * Hosts a {@link BaseFragment} class, named in the launching intent.
 */
public class WrapperActivity extends BaseActivity {

	public static void launch(Activity caller, Class<? extends BaseFragment> wrappedFragmentClass, Bundle arguments) {
        Intent intent = new Intent(caller, WrapperActivity.class);
        if (arguments != null) {
        	intent.putExtras(arguments);
        }
        intent.putExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class", wrappedFragmentClass.getName());
        caller.startActivity(intent);
	}

	/**
	 * Started from the calling fragment, so the result arrives in that fragment's onActivityResult
	 * with requestCode.
	 */
	public static void launchForResult(BaseFragment caller, Class<? extends BaseFragment> wrappedFragmentClass, Bundle arguments, int requestCode) {
		Intent intent = new Intent(caller.getBaseActivity(), WrapperActivity.class);
        if (arguments != null) {
        	intent.putExtras(arguments);
        }
        intent.putExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class", wrappedFragmentClass.getName());
        caller.startActivityForResult(intent, requestCode);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BCLog.UI.debug("WrappedActivity.onCreate", this, "with savedInstanceState", savedInstanceState);
		
		FrameLayout contentLayout = new FrameLayout(getApplicationContext());
		// wrapFragment replaces into this id, and the fragment manager finds the container by it
		// when restoring.
		contentLayout.setId(R.id.fragment_container);
		contentLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(contentLayout);

		// The fragment manager has already restored the previous fragment here; wrapping again
		// would replace it with a fresh instance and lose its restored state.
		if (savedInstanceState != null) {
			return; // automatically re-adds, don't need to wrap again
		}
		wrapFragment();
	}

	/**
	 * A missing intent or class name throws AssertionError; a class that cannot be loaded or built
	 * through a public no-argument constructor throws RuntimeException, failing onCreate.
	 */
	private void wrapFragment() {
		Intent intent = getIntent();
		if (intent == null) {
			throw new AssertionError("WrapperActivity must have an intent");
		}
		String fragmentClassName = intent.getStringExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class");
		if (fragmentClassName == null) {
			throw new AssertionError("intent has no fragment class name under key com.mivevex.widget.bcactivity.wrapped_fragment_class");
		}
		Class<? extends BaseFragment> fragmentClass;
		try {
			fragmentClass = (Class<? extends BaseFragment>)Class.forName(fragmentClassName);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("fragment class not found: " + fragmentClassName, e);
		}
		
		BaseFragment frag;
		try {
			frag = fragmentClass.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("fragment class could not be constructed: " + fragmentClassName, e);
		}
		
		BCLog.UI.debug("WrapperActivity.doWrapFragment with fragment class", fragmentClass.getName(), "and instance", frag);
		
		// All intent extras become the arguments, so the fragment also sees the class-name entry
		// beside the caller's own.
		frag.setArguments(intent.getExtras());
	   	getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag, "com.mivevex.widget.bcactivity.wrapped_fragment_class").commit();
	}
}
