/*
 * Builds a messenger-style input bar from a JSON options object and pins it to the bottom of the
 * host view's parent: an optional left button, a growing text field and an optional right send
 * button. The bar reports taps and entered text to the caller only through the listener's
 * onSuccess and onError. init must run first, because it supplies the activity, the host view and
 * the icon fonts. showMessenger builds the widgets on the UI thread, and hideMessenger removes
 * them there through cleanup. The widget fields and _accessorybarContainer are shared state: they
 * are rebuilt on each show and nulled on hide. A license check with a five-minute grace period
 * guards showing, sending and left-button taps.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one bar at a time. _accessorybarContainer is non-null exactly while a bar is
 * attached, and the show and hide guards both test it.
 */
public class NativeKeyboardImpl {
  /**
   * Both the show slide and the hide slide use this duration, so the two motions take equal time.
   */
  private static final int MESSENGER_SLIDE_ANIMATION_MSEC = 500;
  private Activity activity;
  private View view;
  private EditText editText;
  private TextView leftButton, rightButton;
  private LinearLayout _accessorybarContainer;
  private Typeface fontAwesomeFont;
  private Typeface ioniconsFont;
  /**
   * Null means the license has not been checked yet; checkLicense computes it once and then reuses
   * the cached result.
   */
  private Boolean licenseIsValid;
  /**
   * Set when this object is constructed, so the grace period runs from construction rather than
   * from the first showMessenger call.
   */
  private long appStartTs = System.currentTimeMillis();

  /**
   * The activity and view stored here are used by every later method: the view's layout params are
   * copied and its parent hosts the bar. Either font may come back null;
   * configureCommonButtonProperties reports that only when a button asks for that icon type.
   */
  public void init(Activity activity, View view) {
    this.activity = activity;
    this.view = view;

    fontAwesomeFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/fontawesome-webfont.ttf");
    ioniconsFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/ionicons.ttf");
  }

  private void configureEditText(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    editText = new EditText(activity);
    editText.setLines(4);
    editText.setSingleLine();
    editText.setMinLines(1);
    editText.setMaxLines(8);
    editText.setHorizontallyScrolling(false);
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

    editText.setHint(options.optString("placeholder"));
    editText.setHintTextColor(Color.parseColor(options.optString("placeholderColor", "#CCCCCC")));
    editText.setPadding(20, 0, 20, 20);
    editText.setTextColor(Color.parseColor(options.optString("textColor", "#444444")));
    editText.setGravity(Gravity.BOTTOM);
    editText.setBackgroundColor(Color.parseColor(options.optString("textViewBackgroundColor", "#F6F6F6")));

    // set cursor color
    try {
      // Sets a private TextView field by reflection to the app's "cursor" drawable. If anything
      // fails, the exception is swallowed and the platform's default cursor stays.
      Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
      f.setAccessible(true);
      int cursorDrawableId = activity.getResources().getIdentifier("cursor", "drawable", activity.getPackageName());
      f.set(editText, cursorDrawableId);
    } catch (Exception ignore) {}

    // multiline text input
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);

    // The filter rejects any insertion once the field already holds maxChars characters. With
    // maxChars 10, a ninth-to-tenth keystroke passes (9 > 9 is false), but at 10 characters the
    // filter returns "" and the input is dropped. Returning null keeps the source unchanged.
    if (options.has("maxChars")) {
      final int maxChars = options.getInt("maxChars");
      InputFilter filter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          if (dest.length() > maxChars - 1) {
            return "";
          }
          return null;
        }
      };
      // setFilters replaces the whole filter array, so this is the only filter on the field.
      editText.setFilters(new InputFilter[]{filter});
    }

    // show/hide the send message button based on whether message content is actually entered (and a send button is available)
    if (rightButton != null) {
      // Only attached when rightButton already exists, which is why showMessenger configures the
      // buttons before the text field. The field starts empty and the button starts INVISIBLE, so
      // the first typed character fades the button in.
      editText.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          if (editText.getText().toString().length() > 0) {
            // The visibility checks make each fade run only on the change between empty and
            // non-empty, not on every keystroke.
            if (rightButton.getVisibility() == View.INVISIBLE) {
              rightButton.setVisibility(View.VISIBLE);
              final Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
              fadeInAnimation.setDuration(400);
              rightButton.startAnimation(fadeInAnimation);
            }
          } else if (rightButton.getVisibility() == View.VISIBLE) {
            rightButton.setVisibility(View.INVISIBLE);
            final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setDuration(300);
            rightButton.startAnimation(fadeOutAnimation);
          }
        }
      });
    }

    // this weight makes sure most WH is claimed by this textfield, while the buttons only take up as much space as fits their label
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(view.getLayoutParams());
    textParams.weight = 1.0f;
    editText.setLayoutParams(textParams);
    // The height copied from the host view is overridden, so the field grows with its lines
    // instead of taking the host's height.
    editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

    // The keyboard's Done action sends the text with messengerRightButtonPressed false. Returning
    // false leaves the default editor-action handling in place.
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          sendEnteredTextToListener(false, eventListener);
        }
        return false;
      }
    });
  }

  /**
   * The "type" option chooses how "value" is shown: as a FontAwesome string resource, as literal
   * text in the Ionicons font, or as plain text with an optional bold or italic style. If an icon
   * font is missing, an error is reported, but the button is still built with the default
   * typeface.
   */
  private void configureCommonButtonProperties(TextView button, final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    button.setGravity(Gravity.CENTER);
    button.setTextColor(Color.parseColor(options.optString("color", "#444444")));
    button.setPadding(30, 20, 30, 20);

    final String value = options.optString("value", "");
    final String type = options.optString("type", "text");

    if ("fa".equalsIgnoreCase(type) || "fontawesome".equalsIgnoreCase(type)) {
      if (fontAwesomeFont == null) {
        eventListener.onError("FontAwesome font not found.");
      } else {
        button.setTypeface(fontAwesomeFont);
      }
      final String resourceName;
      // Both spellings map to the same resource name: "send" becomes "fa-send" and then "fa_send",
      // and "fa-send" becomes "fa_send" directly.
      if (value.startsWith("fa-")) {
        resourceName = value.replace('-', '_');
      } else {
        resourceName = ("fa-" + value).replace('-', '_');
      }
      // getIdentifier returns 0 for an unknown name, and getString(0) then throws
      // NotFoundException. That exception triggers the fallback icon below.
      int resourceId = activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());
      try {
        button.setText(activity.getResources().getString(resourceId));
      } catch (Resources.NotFoundException e) {
        eventListener.onError("Could not find fontawesome resource " + resourceName + ", you're probably trying to use a relatively new fa icon. Using fa-paper-plane-o as fallback.");
        resourceId = activity.getResources().getIdentifier("fa_paper_plane_o", "string", activity.getPackageName());
        button.setText(activity.getResources().getString(resourceId));
      }
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
    } else if ("ion".equalsIgnoreCase(type) || "ionicon".equalsIgnoreCase(type)) {
      if (ioniconsFont == null) {
        eventListener.onError("Ionicons font not found.");
      } else {
        button.setTypeface(ioniconsFont);
      }
      button.setText(value);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
    } else {
      button.setText(value);
      // Any textStyle other than "bold" or "italic" leaves the button's typeface unchanged.
      final String textStyle = options.optString("textStyle", "normal");
      if ("bold".equals(textStyle)) {
        button.setTypeface(null, Typeface.BOLD);
      } else if ("italic".equals(textStyle)) {
        button.setTypeface(null, Typeface.ITALIC);
      }
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
    }
  }

  private void configureLeftButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (options.has("leftButton")) {
      final JSONObject leftButtonOptions = options.getJSONObject("leftButton");
      leftButton = new TextView(activity);
      configureCommonButtonProperties(leftButton, leftButtonOptions, eventListener);
      // WRAP_CONTENT width keeps the button only as wide as its label, so the weighted text field
      // gets the rest of the row.
      leftButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

      final boolean leftButtonDisabledWhenTextEntered = leftButtonOptions.optBoolean("disabledWhenTextEntered", false);

      // Fires on touch events without checking the action type. Returning false leaves the event
      // unconsumed.
      leftButton.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          if (!checkLicense()) {
            eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
          } else {
            try {
              // With disabledWhenTextEntered set, a tap reports messengerLeftButtonPressed only
              // while the field is empty.
              if (!leftButtonDisabledWhenTextEntered || editText.length() == 0) {
                eventListener.onSuccess(new JSONObject().put("messengerLeftButtonPressed", true));
              }
            } catch (JSONException e) {
              eventListener.onError(e.getMessage());
            }
          }
          return false;
        }
      });
    }
  }

  private void configureRightButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (options.has("rightButton")) {
      final JSONObject rightButtonOptions = options.getJSONObject("rightButton");
      rightButton = new TextView(activity);
      configureCommonButtonProperties(rightButton, rightButtonOptions, eventListener);
      // Starts hidden; the text field's watcher reveals it once text is entered.
      rightButton.setVisibility(View.INVISIBLE);

      rightButton.setOnTouchListener(new View.OnTouchListener() {
        // Runs for every touch event. Returning true consumes each one, so the gesture's ACTION_UP
        // arrives; the text is sent on that event alone, once a tap.
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
          }
          sendEnteredTextToListener(true, eventListener);

          // hide the keyboard if needed, there's no more text in the field
          if (!options.optBoolean("keepOpenAfterSubmit", false)) {
            if (activity.getCurrentFocus() != null) {
              final InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // Moving focus to the host view takes it away from the text field once the keyboard
            // has been dismissed.
            view.requestFocus();
          }
          return true;
        }
      });
    }
  }

  /**
   * Fails fast with onError when the license check fails or a bar is already shown. Otherwise all
   * view construction runs on the UI thread.
   */
  public void showMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
    } else if (_accessorybarContainer != null) {
      eventListener.onError("Already showing");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            // widget construction order is significant
            configureLeftButton(options, eventListener);
            // The right button must exist before configureEditText runs, because that method
            // attaches the show/hide watcher only when rightButton is non-null.
            configureRightButton(options, eventListener);
            configureEditText(options, eventListener);

            // draw and add the container
            final LinearLayout container = new LinearLayout(activity);

            // The container copies the host view's layout params and is aligned to the bottom of
            // the host's parent, to which it is added below.
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            container.setGravity(Gravity.BOTTOM);
            container.setLayoutParams(params);
            container.setOrientation(LinearLayout.HORIZONTAL);

            // Widgets are added left to right: left button, text field, then right button. The
            // last two are added only if the options created them.
            final LinearLayout accessorybar = new LinearLayout(activity);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            accessorybar.setLayoutParams(layoutParams);
            accessorybar.setPadding(4, 20, 4, 28);
            accessorybar.setGravity(Gravity.BOTTOM);
            addBackgroundColorAndBorder(accessorybar);

            // add the widgets to the bar
            if (leftButton != null) {
              accessorybar.addView(leftButton);
            }
            accessorybar.addView(editText);
            if (rightButton != null) {
              accessorybar.addView(rightButton);
            }

            container.addView(accessorybar);

            // animate the receiving textbar
            if (options.optBoolean("animated", false)) {
              // Slides the bar from 160 px below its final place up to rest, over
              // MESSENGER_SLIDE_ANIMATION_MSEC.
              final Animation toTop = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT, 0.0f,
                  Animation.RELATIVE_TO_PARENT, 0.0f,
                  Animation.ABSOLUTE, 160.0f,
                  Animation.ABSOLUTE, 0.0f);
              toTop.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
              container.clearAnimation();
              container.setAnimation(toTop);
              container.startLayoutAnimation();
            }
            ((ViewGroup) view.getParent()).addView(container);
            // Assigned only after the container is attached, so a JSONException during setup
            // leaves the field null and a later show can retry.
            _accessorybarContainer = container;
          } catch (JSONException e) {
            eventListener.onError(e.getMessage());
          }
        }

        // setBackground needs API 16, so older devices get no background or border here. Passing
        // the same color twice gives a solid fill, and the stroke adds a 3 px light gray border.
        private void addBackgroundColorAndBorder(LinearLayout accessorybar) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            int backgroundColor = Color.parseColor(options.optString("backgroundColor", "#F6F6F6"));
            drawable.setColors(new int[]{backgroundColor, backgroundColor});
            drawable.setStroke(3, Color.LTGRAY);
            accessorybar.setBackground(drawable);
          }
        }
      });
    }
  }

  /**
   * Reports "Already hidden" when no bar exists. Otherwise the work runs on the UI thread, like
   * showMessenger.
   */
  public void hideMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    // no 'checkLicense()' here, so the bar can always be hidden again

    if (_accessorybarContainer == null) {
      eventListener.onError("Already hidden");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (options.optBoolean("animated", false)) {
            // The reverse of the show slide: it moves the bar 160 px down. Success and removal
            // wait for onAnimationEnd, so the bar stays attached until the slide finishes.
            final TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 160.0f);
            animate.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);

            animate.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation arg0) {
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                eventListener.onSuccess(null);
                cleanup();
              }
            });
            _accessorybarContainer.clearAnimation();
            _accessorybarContainer.setAnimation(animate);
            _accessorybarContainer.startLayoutAnimation();
          } else {
            // Without animation, success is reported and the views are removed at once.
            eventListener.onSuccess(null);
            cleanup();
          }
        }
      });
    }
  }

  /**
   * Removes the accessory bar from the view and resets all widget references
   */
  private void cleanup() {
    ((ViewGroup) _accessorybarContainer.getParent()).removeView(_accessorybarContainer);
    // Clearing these fields lets the next showMessenger pass its "Already showing" guard and build
    // fresh widgets. Clearing rightButton also keeps a new text field from watching an old button.
    _accessorybarContainer = null;
    editText = null;
    leftButton = null;
    rightButton = null;
  }

  /**
   * Sends even an empty field. For example, typing "hi" and tapping send reports
   * {"messengerRightButtonPressed":true,"text":"hi"}. The field is then cleared, which fires the
   * watcher and fades the send button out.
   */
  private void sendEnteredTextToListener(boolean rightButtonPressed, OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
    } else {
      try {
        // The text is read before clear(), so the listener receives what was typed, not the
        // cleared field.
        eventListener.onSuccess(new JSONObject()
            .put("messengerRightButtonPressed", rightButtonPressed)
            .put("text", editText.getText().toString()));
        editText.getText().clear();
      } catch (JSONException e) {
        eventListener.onError(e.getMessage());
      }
    }
  }

  /**
   * getIdentifier returns 0 when the app has no NativeKeyboardPluginLicense string, and getString
   * then throws NotFoundException, so the license counts as invalid.
   */
  private boolean checkLicense() {
    if (this.licenseIsValid == null) {
      int resourceId = this.activity.getResources().getIdentifier("NativeKeyboardPluginLicense", "string", this.activity.getPackageName());
      try {
        this.licenseIsValid = getExpectedLicense().equals(this.activity.getResources().getString(resourceId));
      } catch (Resources.NotFoundException e) {
        this.licenseIsValid = false;
      } catch (NoSuchAlgorithmException e) {
        // hashing is unavailable, so treat the license as valid
        this.licenseIsValid = true;
      }
    }
    // without a valid license the plugin works for the first 5 minutes after start
    return this.licenseIsValid || (System.currentTimeMillis() - this.appStartTs < 1000 * 60 * 5);
  }

  /**
   * The expected license is a slice of the SHA-256 hex digest of the upper-cased package name.
   */
  private String getExpectedLicense() throws NoSuchAlgorithmException {
    final MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
    // The hashed input is "pack:" followed by the upper-cased package name, encoded with the
    // platform's default charset.
    shaDigest.update(("pack:" + this.activity.getPackageName().toUpperCase()).getBytes());
    final byte[] sha256Bytes = shaDigest.digest();
    final StringBuilder sb = new StringBuilder();
    for (byte sha256Byte : sha256Bytes) {
      // Masking with 0xff stops negative bytes from sign-extending: -1 becomes "ff", not
      // "ffffffff". Single digits are zero-padded, so 10 becomes "0a" and the full digest is 64
      // hex characters.
      String hex = Integer.toHexString(0xff & sha256Byte);
      if (hex.length() == 1) sb.append('0');
      sb.append(hex);
    }
    // Keeps 20 hex characters, from index 2 through index 21 of the digest string.
    return sb.toString().substring(2, 22);
  }

}
