/*
 * Pair of listener methods, one for confirming and one for cancelling.
 */
package bundle;

public interface Callbacks {
  void onConfirm();
  void onCancel();
}
