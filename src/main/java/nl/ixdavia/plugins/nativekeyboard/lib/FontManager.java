package nl.ixdavia.plugins.nativekeyboard.lib;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the icon fonts that the messenger bar's buttons use from the app's assets.
 */
public class FontManager {
  /**
   * Returns the font at the given asset path, or null when it can't be loaded.
   */
  public static Typeface getTypeface(Context context, String assetPath) {
    // Typeface.createFromAsset throws a RuntimeException for a missing or unreadable asset;
    // callers get null instead.
    try {
      return Typeface.createFromAsset(context.getAssets(), assetPath);
    } catch (RuntimeException e) {
      return null;
    }
  }
}
