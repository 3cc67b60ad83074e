/*
 * Copies the Bundle strings stored under the given keys into a new map, one entry per key.
 */
package bundle;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BundleUtils {
  public static Map<String, String> toMap(Bundle data, String[] keys) {
    Map<String, String> result = new HashMap<>(keys.length);
    for (String key : keys) {
      result.put(key, data.getString(key));
    }
    return result;
  }
}
