package nl.ixdavia.plugins.nativekeyboard.lib;

import org.json.JSONObject;

/**
 * Receives what the messenger bar reports to its caller.
 */
public interface OnNativeKeyboardEventListener {
  /**
   * A show or hide that succeeds reports a null result.
   */
  void onSuccess(JSONObject result);

  void onError(String message);
}
