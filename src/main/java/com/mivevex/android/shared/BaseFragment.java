package com.mivevex.android.shared;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.mivevex.shared.util.BCLog;

/**
 * Base of the app's fragments. A fragment at the root of a tab carries the id of its stack in the
 * host's {@link ContainerNavigator}.
 */
public class BaseFragment extends Fragment {

  protected static final BCLog LOG = BCLog.UI;

  /**
   * How the host's navigation shows while this fragment is in front.
   */
  public enum NavMode {
    SHOW,
    HIDE
  }

  private int stackId;

  public BaseFragment() {
  }

  public BaseActivity getBaseActivity() {
    return (BaseActivity) getActivity();
  }

  /**
   * The activity when it is a NavigatorHost, else null.
   */
  public NavigatorHost getNavigatorHost() {
    Activity activity = getActivity();
    return activity instanceof NavigatorHost ? (NavigatorHost) activity : null;
  }

  public int getStackId() {
    return stackId;
  }

  public void setStackId(int stackId) {
    this.stackId = stackId;
  }

  /**
   * Called with true when the fragment's tab is selected again while the fragment is already its
   * front: it scrolls back to the top.
   */
  public void setAtFront(boolean atFront) {
    if (atFront) {
      scrollToTop(true);
    }
  }

  /**
   * Called each time the fragment is shown: on resume for a fragment that stands alone, by its
   * pager for a page.
   */
  protected void onFragmentShown() {
  }

  protected NavMode getNavMode() {
    return NavMode.SHOW;
  }

  protected void scrollToTop(boolean animated) {
  }

  protected void hideKeyboard() {
    View view = getView();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (getParentFragment() == null && !isHidden()) {
      onFragmentShown();
    }
  }

  @Override
  public void onDetach() {
    NavigatorHost host = getNavigatorHost();
    if (host != null) {
      host.onFragmentDetached(this);
    }
    super.onDetach();
  }
}
