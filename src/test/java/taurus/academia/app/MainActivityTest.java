/*
 * Launches MainActivity under Robolectric through the package's launch intent, then drives the
 * messenger bar with real touch events, typed text and editor actions. Results arrive by two
 * routes: the app's own listener appends lines to the messages view, and show() swaps in a bar
 * that reports to recorder, which fills results. The helpers find the bar as the first child of
 * the last child of messages' parent, so every test depends on that layout. The main looper is
 * idled after each step so that posted work runs before the assertions.
 */
package taurus.academia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.ixdavia.plugins.nativekeyboard.lib.NativeKeyboardImpl;
import nl.ixdavia.plugins.nativekeyboard.lib.OnNativeKeyboardEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of ../shared/jobs.md, through the app's launcher activity and its keyboard. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Compared verbatim, both as a line in the messages view and as an error passed to recorder,
   * once the five-minute window after startup has passed.
   */
  private static final String NO_LICENSE =
      "No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.";

  private MainActivity activity;
  private TextView messages;
  /**
   * Cleared by show(), so a test that calls show() sees only what happened after it.
   */
  private final List<String> results = new ArrayList<>();
  private final OnNativeKeyboardEventListener recorder = new OnNativeKeyboardEventListener() {
    public void onSuccess(JSONObject result) {
      // String.valueOf records a null result as "null", which is what the hide assertions look
      // for.
      results.add(String.valueOf(result));
    }

    public void onError(String message) {
      results.add("error: " + message);
    }
  };

  @Before
  public void start() {
    // Resolving the real launch intent also checks that the manifest points at MainActivity, not
    // just that the class can be built.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("taurus.academia.app");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // setup() takes the activity through to a visible, laid-out state; tap() and the bottom checks
    // need real view positions and sizes.
    activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    messages = activity.findViewById(R.id.messages);
    idle();
  }

  @Test
  public void startShowsBarAtBottomOfScreen() {
    ViewGroup root = (ViewGroup) messages.getParent();
    View container = (View) bar().getParent();
    // The container's bottom matching the root's height puts it at the foot of the screen; the
    // bar's bottom matching the container's height puts the bar at the container's lower edge.
    assertEquals(root.getHeight(), container.getBottom());
    assertEquals(container.getHeight(), bar().getBottom());
    // Three children: the left button, the field and the right button that MainActivity
    // configures.
    assertEquals(3, bar().getChildCount());
    assertEquals("Type a message", field().getHint().toString());
  }

  @Test
  public void showAppliesOptionsAndRefusesSecondShow() throws Exception {
    // The hide comes first because a second show is refused; the hide's null success becomes the
    // first entry in results.
    activity.keyboard.hideMessenger(new JSONObject(), recorder);
    activity.keyboard.showMessenger(new JSONObject().put("placeholder", "Say it")
        .put("placeholderColor", "#FF0000").put("textColor", "#00FF00").put("animated", true), recorder);
    // The animation is checked before idling, because idle() can run it to completion.
    assertNotNull(((View) bar().getParent()).getAnimation());
    idle();
    // With no buttons in these options, only the field remains.
    assertEquals(1, bar().getChildCount());
    assertEquals("Say it", field().getHint().toString());
    assertEquals(Color.RED, field().getCurrentHintTextColor());
    assertEquals(Color.GREEN, field().getCurrentTextColor());

    activity.keyboard.showMessenger(new JSONObject(), recorder);
    // The successful show adds no entry, so results holds only the hide's "null" and the refused
    // second show.
    assertEquals(Arrays.asList("null", "error: Already showing"), results);
  }

  @Test
  public void sendButtonTapDeliversTextOnceAndHidesKeyboard() {
    TextView send = (TextView) bar().getChildAt(2);
    // With an empty field the send button stays invisible and a tap on it reports nothing.
    assertEquals(View.INVISIBLE, send.getVisibility());
    tap(send);
    assertEquals("", messages.getText().toString());

    // The field is focused first so that the soft keyboard is open and its closing after the send
    // can be observed.
    ShadowInputMethodManager keyboard = focusField();
    type("hello");
    assertEquals(View.VISIBLE, send.getVisibility());
    tap(send);
    assertEquals("{\"messengerRightButtonPressed\":true,\"text\":\"hello\"}\n", messages.getText().toString());
    assertEquals("", field().getText().toString());
    assertEquals(View.INVISIBLE, send.getVisibility());
    assertFalse(keyboard.isSoftInputVisible());
  }

  @Test
  public void sendButtonKeepsKeyboardOpenWhenAsked() throws Exception {
    // With no leftButton the bar holds only the field and the send button, so the send button is
    // child 1 here.
    show(new JSONObject().put("keepOpenAfterSubmit", true)
        .put("rightButton", new JSONObject().put("value", "Send")));
    ShadowInputMethodManager keyboard = focusField();
    type("hi");
    tap(bar().getChildAt(1));
    assertEquals(Collections.singletonList("{\"messengerRightButtonPressed\":true,\"text\":\"hi\"}"), results);
    assertTrue(keyboard.isSoftInputVisible());
  }

  @Test
  public void doneActionDeliversTextAndEmptiesField() {
    type("hi there");
    // The Done action reports messengerRightButtonPressed false, which tells it apart from a tap
    // on the send button.
    field().onEditorAction(EditorInfo.IME_ACTION_DONE);
    assertEquals("{\"messengerRightButtonPressed\":false,\"text\":\"hi there\"}\n", messages.getText().toString());
    assertEquals("", field().getText().toString());
  }

  @Test
  public void leftButtonTapReportsOnceAndIsIgnoredWithTextWhenDisabled() throws Exception {
    tap(bar().getChildAt(0));
    assertEquals("{\"messengerLeftButtonPressed\":true}\n", messages.getText().toString());

    // With disabledWhenTextEntered, any text in the field mutes the left button; clearing the
    // field makes it report again.
    show(new JSONObject().put("leftButton", new JSONObject().put("value", "+").put("disabledWhenTextEntered", true)));
    type("x");
    tap(bar().getChildAt(0));
    assertEquals(Collections.emptyList(), results);
    field().getText().clear();
    tap(bar().getChildAt(0));
    assertEquals(Collections.singletonList("{\"messengerLeftButtonPressed\":true}"), results);
  }

  @Test
  public void typingStopsAtMaxChars() throws Exception {
    show(new JSONObject().put("maxChars", 3));
    // type() appends one character at a time, so the limit is applied per keystroke: "abcdef"
    // stops at "abc".
    type("abcdef");
    assertEquals("abc", field().getText().toString());
  }

  @Test
  public void buttonFacesFollowTypeAndUnknownIconFallsBack() throws Exception {
    // The app's "fa" send button displays this glyph, and no error line appears.
    String fallback = activity.getString(R.string.fa_paper_plane_o);
    TextView appSend = (TextView) bar().getChildAt(2);
    assertEquals(fallback, appSend.getText().toString());
    assertEquals("", messages.getText().toString());

    show(new JSONObject()
        .put("leftButton", new JSONObject().put("value", "Go").put("textStyle", "bold"))
        .put("rightButton", new JSONObject().put("type", "fontawesome").put("value", "fa-no-such-icon")));
    TextView left = (TextView) bar().getChildAt(0);
    TextView right = (TextView) bar().getChildAt(2);
    assertEquals("Go", left.getText().toString());
    assertEquals(Typeface.BOLD, left.getTypeface().getStyle());
    assertEquals(fallback, right.getText().toString());
    assertEquals(appSend.getTypeface(), right.getTypeface());
    assertEquals(Collections.singletonList("error: Could not find fontawesome resource fa_no_such_icon, you're"
        + " probably trying to use a relatively new fa icon. Using fa-paper-plane-o as fallback."), results);

    results.clear();
    show(new JSONObject()
        .put("leftButton", new JSONObject().put("value", "Go").put("textStyle", "italic"))
        .put("rightButton", new JSONObject().put("type", "ion").put("value", "\uf2f6")));
    left = (TextView) bar().getChildAt(0);
    right = (TextView) bar().getChildAt(2);
    assertEquals(Typeface.ITALIC, left.getTypeface().getStyle());
    assertEquals("\uf2f6", right.getText().toString());
    assertFalse(right.getTypeface().equals(appSend.getTypeface()) || right.getTypeface().equals(left.getTypeface()));
    assertEquals(Collections.emptyList(), results);
  }

  @Test
  public void hideSlidesOutThenReportsAndSecondHideIsRefused() throws Exception {
    ViewGroup root = (ViewGroup) messages.getParent();
    // An animated hide leaves the bar in place (two children) until the looper has advanced a
    // second; only then is it removed and "null" reported.
    activity.keyboard.hideMessenger(new JSONObject().put("animated", true), recorder);
    assertEquals(2, root.getChildCount());
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertEquals(1, root.getChildCount());
    assertEquals(Collections.singletonList("null"), results);

    activity.keyboard.hideMessenger(new JSONObject(), recorder);
    assertEquals(Arrays.asList("null", "error: Already hidden"), results);
  }

  @Test
  public void afterTrialOnlyHideWorks() throws Exception {
    // Moves the recorded start time back five minutes plus one second, 301000 ms before now, so
    // the window counts as elapsed.
    Field startedAt = NativeKeyboardImpl.class.getDeclaredField("appStartTs");
    startedAt.setAccessible(true);
    startedAt.setLong(activity.keyboard, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5) - 1000);

    type("hi");
    // The send tap, the Done action and the left tap each produce one NO_LICENSE line; typing
    // itself produces none, which gives three lines in all.
    tap(bar().getChildAt(2));
    field().onEditorAction(EditorInfo.IME_ACTION_DONE);
    tap(bar().getChildAt(0));
    assertEquals(NO_LICENSE + "\n" + NO_LICENSE + "\n" + NO_LICENSE + "\n", messages.getText().toString());

    ViewGroup root = (ViewGroup) messages.getParent();
    // Hiding still works and removes the bar, but the following show is refused with NO_LICENSE
    // and adds nothing to root.
    activity.keyboard.hideMessenger(new JSONObject(), recorder);
    assertEquals(1, root.getChildCount());
    activity.keyboard.showMessenger(new JSONObject(), recorder);
    assertEquals(Arrays.asList("null", "error: " + NO_LICENSE), results);
    assertEquals(1, root.getChildCount());
  }

  /** Puts a bar with the test's own options, reporting to the test, in place of the app's. */
  private void show(JSONObject options) {
    // A hide first, because a show is refused while the bar is showing; whatever the hide reports
    // is then dropped by clear().
    activity.keyboard.hideMessenger(new JSONObject(), recorder);
    results.clear();
    activity.keyboard.showMessenger(options, recorder);
    idle();
  }

  private ViewGroup bar() {
    ViewGroup root = (ViewGroup) messages.getParent();
    // Recomputed on each call, so a bar that show() has replaced is found again.
    return (ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
  }

  private EditText field() {
    // The field's index depends on the buttons configured: 0 without a left button, 1 with one.
    for (int i = 0; ; i++) {
      if (bar().getChildAt(i) instanceof EditText) {
        return (EditText) bar().getChildAt(i);
      }
    }
  }

  /** Taps the field, which opens the soft keyboard; Robolectric's activity is told of the focus. */
  private ShadowInputMethodManager focusField() {
    tap(field());
    shadowOf(activity).setCurrentFocus(field());
    ShadowInputMethodManager keyboard =
        shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    assertTrue(keyboard.isSoftInputVisible());
    return keyboard;
  }

  private void type(String text) {
    for (char c : text.toCharArray()) {
      // One append per character, so every keystroke reaches the field's listeners and length
      // limit separately, as real typing would.
      field().append(String.valueOf(c));
    }
    idle();
  }

  /** A finger's tap, down then up, dispatched through the window at the view's centre. */
  private void tap(View view) {
    int[] at = new int[2];
    view.getLocationInWindow(at);
    // The view's centre in window coordinates, which is the same space the decor view's dispatch
    // works in.
    float x = at[0] + view.getWidth() / 2f;
    float y = at[1] + view.getHeight() / 2f;
    // Dispatching through the decor view lets normal hit testing pick the view at that point, so a
    // view that covers the target would receive the tap instead.
    View window = activity.getWindow().getDecorView();
    long now = SystemClock.uptimeMillis();
    window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    // Lifting 50 ms after the press keeps the gesture a tap rather than a long press.
    window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  private static void idle() {
    // Runs only the tasks already due on the main looper without moving the clock forward, which
    // is why the animated hide test advances the looper by a full second.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
