package com.mivevex.android.shared;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivevex.shared.util.BCLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses implement navigation between stacks of fragments shown in a single container view,
 * using the host's FragmentManager.
 */
public abstract class ContainerNavigator implements FragmentManager.OnBackStackChangedListener {

  protected static final BCLog LOG = BCLog.UI;

  // map of stack ids to the classes of their base fragments
  private Map<Integer, Class<? extends BaseFragment>> fragmentClasses;

  /**
   * Per-stack lists ordered bottom to top. Index 0 is the base fragment built from
   * fragmentClasses, and the last entry is the stack's front. A list is created the first time its
   * id is looked up.
   */
  private Map<Integer, List<BaseFragment>> stacks = new HashMap<Integer, List<BaseFragment>>();

  private boolean committed = false;
  /**
   * While this is true, selectStack() stores its id in pendingStackId instead of acting, and
   * setPaused(false) replays that id. Only the latest deferred id is kept.
   */
  private boolean paused;

  // used to defer handling selectStack(), if called while activity or selection is paused.
  // see setPaused(), below.
  private int pendingStackId = -1;

  /**
   * Held weakly, so the navigator alone does not keep the host reachable. Every use must handle a
   * cleared reference.
   */
  private WeakReference<NavigatorHost> containerRef;
  private FragmentManager fragmentManager;

  /**
   * Registers on the host's FragmentManager, so onBackStackChanged() also fires for pops made by
   * popFragment() and onBackPressed().
   */
  public ContainerNavigator(NavigatorHost container, Map<Integer, Class<? extends BaseFragment>> fragmentClasses) {
    containerRef = new WeakReference<>(container);
    this.fragmentClasses = fragmentClasses;
    fragmentManager = container.getSupportFragmentManager();
    fragmentManager.addOnBackStackChangedListener(this);
  }

  /**
   * Subclass implements to provide the id of the view container that holds this subclass's fragments.
   */
  protected abstract int getContainerId();

  /**
   * Subclass implements to provide transition animations.
   */
  protected abstract int getTransitionAnimation(boolean pop, boolean enter);

  public void setPaused(boolean paused) {
    this.paused = paused;
    // if we're unpausing, check and restore deferred selection:
    if (!paused && pendingStackId != -1) {
      LOG.debug("ContainerNavigator resumed with deferred select stack id:", pendingStackId);
      int pendingStackId = this.pendingStackId;
      // Cleared before the call. If selectStack() defers again, it stores the id afresh instead of
      // having it wiped afterwards.
      this.pendingStackId = -1;
      selectStack(pendingStackId);
    }
  }

  /**
   * Returns the "current" fragment (or top-level fragment) for the given stack id.
   * @param stackId the identifier for the desired stack
   * @return the top fragment of the given stack.  If the stack is empty, returns the base fragment
   * for the given stack, created from its mapped class, or null if none can be created.
   */
  public BaseFragment getStackFragment(int stackId) {
    //  get current stack
    List<BaseFragment> fragments = stacks.get(stackId);
    if (fragments == null) {
      fragments = new ArrayList<>(5);
      stacks.put(stackId, fragments);
    }
    if (!fragments.isEmpty()) {
      BaseFragment frag = fragments.get(fragments.size() - 1);
      LOG.verbose("returning fragment ", frag.getClass().getSimpleName(), " from stack id ", stackId);
      return fragments.get(fragments.size() - 1);
    }
    // else: load base fragment for id
    LOG.verbose("returning base fragment for stack id ", stackId);
    // createBaseFragment() also records the new base in the list, so later calls return that same
    // instance.
    return createBaseFragment(stackId);
  }

  /**
   * Returns the existing base at index 0 if there is one. Otherwise it instantiates the mapped
   * class through its public no-argument constructor. Returns null, adding nothing, when no class
   * is mapped or construction throws.
   */
  private BaseFragment createBaseFragment(int stackId) {
    List<BaseFragment> fragments = stacks.get(stackId);
    if (fragments == null) {
      fragments = new ArrayList<>(5);
      stacks.put(stackId, fragments);
    }
    if (!fragments.isEmpty()) {
      return fragments.get(0);
    }
    Class clazz = fragmentClasses.get(stackId);
    if (clazz == null) {
      LOG.warn("base class not found for id ", stackId);
      return null;
    }
    // else: create new fragment for id:
    BaseFragment frag;
    try {
      frag = (BaseFragment)clazz.getConstructor().newInstance();
    }
    catch (Exception e) {
      LOG.error("make fragment for id ", stackId, " failed with ", e);
      return null;
    }
    // The stack id travels with the fragment. popFragment(), removeFragment() and the host
    // callbacks use it to find the owning stack.
    frag.setStackId(stackId);
    fragments.add(frag);
    return frag;
  }

  /**
   *
   * @param fragment the fragment to pop; the fragment below it in its stack becomes the front
   */
  private void popFragment(BaseFragment fragment) {
    // Rolls the back stack to the entry of the fragment below the target, then drops the target
    // from its list and from the FragmentManager. A base fragment, or one missing from its list,
    // is left alone.
    int stackId = fragment.getStackId();
    LOG.warn("called on fragment", fragment, "with tag", fragment.getTag(), fragment, "and tag", stackId);
    List<BaseFragment> stack = stacks.get(stackId);
    if (stack == null) {
      LOG.warn("popFragment ", fragment, " id ", stackId, " not found");
      return;
    }
    int index = stack.indexOf(fragment);
    if (index == -1) {
      LOG.warn("popFragment ", fragment, " not found in stack id ", stackId);
      return;
    }
    else if (index == 0) {
      LOG.warn("popFragment ", fragment, " can't be popped, it's the bottom of stack id ", stackId);
      return;
    }
    // pop back to the fragment below it:
    BaseFragment topFrag = stack.get(index - 1);
    if (topFrag == null) {
      LOG.warn("popFragment got unexpected null fragment from stack id ", stackId);
      return;
    }
    LOG.warn("calling popBackStackImmediate with tag", topFrag.getTag());
    // showFragment() names each back stack entry with the fragment's tag. Flag 0 pops down to that
    // entry but keeps it, so the fragment below becomes the top.
    LOG.warn("popBackStackImmediate did something?:", fragmentManager.popBackStackImmediate(topFrag.getTag(), 0));
    if (stack.size() > index) {
      // remove the popped fragment from the fragment manager
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      // A separate transaction that is not added to the back stack, so back cannot bring the
      // removed fragment back.
      transaction.setTransition(0);  // no transition animation
      BaseFragment fragToBeRemoved = stack.remove(index);
      transaction.remove(fragToBeRemoved);
      LOG.warn("with index", index, " removed fragment from fragmentManager:", fragToBeRemoved, "with tag:", fragToBeRemoved.getTag());
      transaction.commit();
    }
  }

  /**
   * Returns the given stack to its corresponding "root" fragment (ie. its base fragment).
   * @param stackId the identifier for the stack to pop
   * @return the first fragment in the stack after popping any fragments ahead of the stack's root
   * fragment in the container's host FragmentManager, or null if there are no fragments in the given
   * stack.
   */
  public BaseFragment popToRoot(int stackId) {
    List<BaseFragment> list = stacks.get(stackId);
    if (list == null || list.size() == 0) {
      LOG.warn("id ", stackId, " not found");
      return null;
    }
    // if this stack is already at its base, just return existing base fragment for this stack:
    if (list.size() < 2) {
      LOG.debug("id ", stackId, " already at base");
      return list.get(0);
    }
    else {
      // Popping index 1 rolls the back stack to the base fragment's entry.
      popFragment(list.get(1));
      list.subList(1, list.size()).clear();
    }
    return list.get(0);
  }

  /**
   * Removes the given fragment from its navigation stack.  It does *not* call properly call finish on
   * the fragment (onPause, onStop, etc.) in the view lifecycle.  Use only for fragments with no
   * associated views.
   *
   * @param fragment the target fragment.
   */
  public void removeFragment(BaseFragment fragment) {
    // Matches by identity and scans from the top, removing only the topmost occurrence. The
    // FragmentManager and its back stack are not touched.
    int stackId = fragment.getStackId();
    List stack = stacks.get(stackId);
    if (stack == null) {
      LOG.warn("", fragment, " id ", stackId, " not found");
      return;
    }
    for (int i = stack.size() - 1; i >= 0; i--) {
      if (stack.get(i) == fragment) {
        LOG.info("", fragment, " id ", stackId, " removed at index ", i);
        stack.remove(i);
        break;
      }
    }
  }

  /**
   * Tags are "tag" plus the current back stack depth, for example "tag2" when two entries exist.
   * The same string names the back stack entry, which lets getFragmentAt() map an entry back to
   * its fragment.
   */
  private String newTag() {
    int count = fragmentManager.getBackStackEntryCount();
    return tagFor(count);
  }

  private String tagFor(int i) {
    return "tag" + Integer.toString(i);
  }

  /**
   * Returns null for any index outside 0..count-1, which covers every index when the back stack is
   * empty. The cast assumes every fragment found by entry name is a BaseFragment.
   */
  private BaseFragment getFragmentAt(int i) {
    if (i < 0 || i > fragmentManager.getBackStackEntryCount() - 1) {
      LOG.warn("stack appears empty");
      return null;
    }
    FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
    LOG.verbose("stack top entry tag: ", entry.getName());
    return (BaseFragment)fragmentManager.findFragmentByTag(entry.getName());
  }

  /**
   * The fragment of the newest back stack entry, or null when the back stack is empty.
   */
  private BaseFragment getTopFragment() {
    int i = fragmentManager.getBackStackEntryCount() - 1;
    BaseFragment result = getFragmentAt(i);
    if (result != null) {
      LOG.verbose("seeing", fragmentManager.getBackStackEntryCount(), "back entries, returning", result, "with tag", result.getTag());
    }
    else LOG.verbose("seeing null");
    return result;
  }

  /**
   * Provides implementation of onBackPressed for subclasses.
   * Checks FragmentManager for handling, or, passes notification up to activity.
   *
   * @return true if handled by FragmentManager, false if not, in which case Activity must be notified.
   */
  public boolean onBackPressed() {
    LOG.debug("ContainerNavigator.onBackPressed");
    List<Fragment> list = fragmentManager.getFragments();
    if (list != null && list.size() - 1 >= 0) {
      Fragment fragment = list.get(list.size() - 1);
      if (fragment != null && LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
        LOG.verbose("current list front ", fragment.getClass().getSimpleName(), " tag ", fragment.getTag());
      }
    }
    BaseFragment fragment = getTopFragment();

    if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
      if (fragment != null) {
        LOG.verbose("current front ", fragment.getClass().getSimpleName(), " tag ", fragment.getTag());
      }
      else LOG.verbose("- no current front");
    }

    try {
      NavigatorHost container = containerRef.get();
      if (container == null) {
        // host is gone, can't update ui
        LOG.warn("from activity, ignoring back press.");
        return false;
      }

      // With one entry or fewer, back is left to the activity, so this never pops the container
      // empty. popBackStackImmediate runs synchronously, so getTopFragment() below already sees
      // the new top.
      if (fragmentManager.getBackStackEntryCount() <= 1 || !fragmentManager.popBackStackImmediate()) {
        LOG.verbose("calling Activity superclass");
        return false;
      }
      // else:
      LOG.verbose("handled by fragment manager");
      BaseFragment newFrag = getTopFragment();
      if (newFrag != null) {
        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
          LOG.debug("- new current front", newFrag.getClass().getSimpleName(), " tag ", newFrag.getTag());
        }
        container.setSelectedStack(newFrag.getStackId());
        container.onFragmentShown(newFrag);
      }
      else LOG.verbose("- no current front");

      return true;
    }
    catch (IllegalStateException x) {
      LOG.errorThrowable(x, "exception: Maybe we tried to press back after going through a cycle?");
      return false;
    }
  }

  /**
   * Called by the FragmentManager when the back stack changes
   */
  @Override
  public void onBackStackChanged() {
    if (fragmentManager == null || fragmentManager.getBackStackEntryCount() == 0) {
      // nothing to report for a missing manager or an empty back stack
      return;
    }

    BaseFragment newFrag = getTopFragment();
    if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
      FragmentManager manager = fragmentManager;
      LOG.verbose("entry: ", manager.getBackStackEntryAt(manager.getBackStackEntryCount() - 1).toString());
      if (newFrag != null) {
        LOG.verbose("current front ", newFrag.getClass().getSimpleName());
      }
      else LOG.verbose("- no current front");
    }
    NavigatorHost container = containerRef.get();
    // Keeps the host's selected stack in step with whichever entry is now on top, including pops
    // not made through this class.
    if (container != null && newFrag != null) {
      container.setSelectedStack(newFrag.getStackId());
      container.onFragmentShown(newFrag);
    }
  }

  /**
   * Selects the given stack, first creating the stack if necessary.  If the given stack id has
   * never been selected before, its base fragment will be created by instantiating the corresponding
   * class previously mapped to that id.
   *
   * If the given stack's front fragment is already at the front, the host is notified via
   * onFragmentAtFront() instead of showing it again.
   *
   * @return the stack's front fragment, or null if no fragment can be loaded (if it doesn't exist and
   * no class is defined for the given stack id), or if the selection was deferred.
   */
  public BaseFragment selectStack(int id) {
    NavigatorHost container = containerRef.get();
    // The id is stashed even when the host has been collected, but only setPaused(false) replays
    // it.
    if (container == null || paused) {
      // activity is paused, or, this callback is on the stack while selection is paused.
      // can't access or update this container's state while any of that is the case.
      LOG.debug("ContainerNavigator selectStack() while paused or deallocated; stashing stack id", id);
      pendingStackId = id;   // defer selection until setPaused(false)
      return null;
    }

    // get current stack:
    BaseFragment front = getStackFragment(id);
    if (front == null) {
      LOG.warn("no front fragment found for selectStack id ", id);
    }
    else if (front != getTopFragment()) {
      LOG.debug("selectStack: inserting", id, "fragment", front.getClass().getSimpleName());
      showFragment(front, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
    else {
      LOG.debug("selectStack:", id, "fragment", front.getClass().getSimpleName(), "already at front");
      containerRef.get().onFragmentAtFront(front);
    }
    return front;
  }

  /**
   * A fragment that is already added is only shown. Any other fragment replaces the container's
   * content. Every transit except CLOSE pushes a back stack entry named by the fragment's tag.
   */
  private void showFragment(BaseFragment fragment, int transit) {
    NavigatorHost container = containerRef.get();
    if (container == null) {
      return;
    }
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    // Set transition animations according to the transit type.
    switch (transit) {
      case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
        transaction.setCustomAnimations(
            getTransitionAnimation(true, true),
            getTransitionAnimation(false, false),
            getTransitionAnimation(true, false),
            getTransitionAnimation(false, true));
        break;
      case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
        // CLOSE sets only enter and exit animations, because a CLOSE transaction is never added to
        // the back stack and so is never popped.
        transaction.setCustomAnimations(
            getTransitionAnimation(true, false),
            getTransitionAnimation(false, true));
        break;
      case FragmentTransaction.TRANSIT_FRAGMENT_FADE:
        transaction.setTransition(transit);
        break;
      default:
        break;
    }

    String tag = fragment.getTag();
    if (fragment.isAdded()) {
      // if already added, just show it:
      LOG.debug("fragment already added, just showing it:", fragment, "with tag", tag);
      transaction.show(fragment);
    }
    else if (tag == null) {
      // The tag comes from the depth before this entry is pushed. That keeps it unique while
      // entries are only added on top.
      tag = newTag();
      LOG.debug("replacing fragment in container", getContainerId(), ":", fragment, "with new tag", tag);
      transaction.replace(getContainerId(), fragment, tag);
    }
    else {
      LOG.debug("replacing fragment in container", getContainerId(), ":", fragment, "with existing tag", tag);
      transaction.replace(getContainerId(), fragment);
    }

    if (transit != FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
      LOG.debug("adding fragment to backstack with tag", tag);
      transaction.addToBackStack(tag);
    }

    try {
      transaction.commit();
      // Runs the transaction now, so the host callbacks below see the fragment attached and the
      // back stack updated. The next newTag() also relies on the updated count.
      fragmentManager.executePendingTransactions();

      if (!committed) {
        committed = true;
      }

      container.setSelectedStack(fragment.getStackId());
      container.onFragmentShown(fragment);
    }
    catch (IllegalStateException x) {
      LOG.errorThrowable(x, "Attempted to commit a fragment transaction after onStaveInstanceState was called. We "
          + "are doing nothing, rather than crashing. The intended fragment was:", fragment, "transition type:", transit);
    }
  }

}
