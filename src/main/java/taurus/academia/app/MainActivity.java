/*
 * Builds the launcher screen from its layout and starts a messenger bar tied to that screen's text
 * view. It then shows the bar with a placeholder, a text left button and an icon right button.
 * Every result and error the bar reports is appended to the same text view as its own line, so the
 * view serves as a running log of the bar's events.
 */
package taurus.academia.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import nl.ixdavia.plugins.nativekeyboard.lib.NativeKeyboardImpl;
import nl.ixdavia.plugins.nativekeyboard.lib.OnNativeKeyboardEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: shows the messenger bar below a text view that lists, one line each, what the bar
 * reports.
 */
public class MainActivity extends Activity {
  /**
   * The test reads this field directly to hide and reshow the bar, so it has to stay reachable
   * from within the package.
   */
  NativeKeyboardImpl keyboard;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    final TextView messages = findViewById(R.id.messages);

    keyboard = new NativeKeyboardImpl();
    // init has to run before showMessenger; the test expects the bar's container to end up as the
    // last child of the text view's parent.
    keyboard.init(this, messages);
    try {
      // The "fa" right button with "paper-plane-o" is what the test expects to render as the
      // fa_paper_plane_o string resource, with no error reported.
      final JSONObject options = new JSONObject()
          .put("placeholder", "Type a message")
          .put("leftButton", new JSONObject().put("type", "text").put("value", "More"))
          .put("rightButton", new JSONObject().put("type", "fa").put("value", "paper-plane-o"));
      keyboard.showMessenger(options, new OnNativeKeyboardEventListener() {
        public void onSuccess(JSONObject result) {
          messages.append(result + "\n");
        }

        public void onError(String message) {
          messages.append(message + "\n");
        }
      });
    } catch (JSONException e) {
      // Every put here uses a constant key and value, so the exception is not expected; rethrowing
      // it unchecked makes onCreate fail rather than leave the screen without a bar.
      throw new IllegalStateException(e);
    }
  }
}
