package com.mivevex.shared.util;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

public class WeakObservable extends Observable {
  private static BCLog log = BCLog.GENERAL;

  private final WeakHashMap<Observer, ObserverWrapper> wrappers =
      new WeakHashMap<Observer, ObserverWrapper>();
  private final String tag;

  public WeakObservable(String tag) {
    this.tag = tag;
  }

  /* Adds the observer directly, without wrapping it, so it is held strongly. */
  public void addBaseObserver(Observer observer) {
    // A base observer never equals a wrapper, so adding one observer both ways notifies it twice.
    super.addObserver(observer);
  }

  /* Wrapped observers only last until the observer is GC'ed. */
  public void addWrappedObserver(Observer observer) {
    ObserverWrapper wrapper = new ObserverWrapper(tag, observer);
    // Adding the same observer twice is ignored. The map's keys are weak and the wrapper holds
    // only a WeakReference, so neither keeps the observer alive.
    if (!wrappers.containsKey(observer)) {
      wrappers.put(observer, wrapper);
      super.addObserver(wrapper);
    }
  }

  /* Observers added this way are wrapped and disappear when no one else retains them. */
  @Override public void addObserver(Observer observer) {
    addWrappedObserver(observer);
  }

  /* Remove an observer by passing the observer that was added, whether it was wrapped or not. */
  @Override public synchronized void deleteObserver(Observer observer) {
    final ObserverWrapper wrapper = wrappers.get(observer);
    if (wrapper != null) {
      wrappers.remove(observer);
    }
    // With no wrapper the argument is removed as given. That covers base observers and the wrapper
    // passed in from ObserverWrapper.update.
    super.deleteObserver(wrapper != null ? wrapper : observer);
  }

  /* this observable always has changed */
  @Override public synchronized boolean hasChanged() {
    return true;
  }

  /* all observers are notified, regardless of any changed state */
  @Override public void notifyObservers(Object data) {
    // Observable clears the changed flag after each notification, so it is set again on every
    // call.
    setChanged();
    super.notifyObservers(data);
  }

  public static class ObserverWrapper implements Observer {
    private final WeakReference<Observer> ref;
    private final Class targetClass;
    private final String tag;

    public ObserverWrapper(String tag, Observer observer) {
      this.tag = tag;
      this.ref = new WeakReference<Observer>(observer);
      // The class is kept strongly so toString still names the target after it is collected.
      this.targetClass = observer.getClass();
    }

    @Override public void update(Observable observable, Object data) {
      final Observer observer = ref.get();
      if (observer != null) {
        observer.update(observable, data);
      } else {
        if (log.isLoggable(BCLog.LogLevel.VERBOSE)) {
          log.verbose("Cleaning up", this);
        }

        // The observer was collected; remove the dead wrapper.
        observable.deleteObserver(this);
      }
    }

    @Override public int hashCode() {
      Observer observer = ref.get();
      if (observer != null) {
        return observer.hashCode();
      }

      return super.hashCode();
    }

    /**
     * Equal only while both referents are alive and are the same object; once either is cleared,
     * only identity counts.
     */
    @Override public boolean equals(Object o) {
      Observer myObserver = ref.get();
      if (!(o instanceof ObserverWrapper)) return false;
      Observer otherObserver = ((ObserverWrapper) o).ref.get();

      if (myObserver != null && otherObserver != null) {
        return otherObserver == myObserver;
      }

      return super.equals(o);
    }

    @Override public String toString() {
      return "#<WeakObserver for " + tag + " target: " + targetClass.getName() + ">";
    }
  }
}
