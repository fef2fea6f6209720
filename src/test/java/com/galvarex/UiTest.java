/*
 * Exercises the views that native engine code drives: MabAlertView and MabAssertView dialogs,
 * SIFAlertView's static dialogs, the MabUIEditableTextField overlay, and SIFWebView inside the
 * activity's view flipper. Each test starts the activity through Engine.start, makes the calls the
 * engine would make, acts on the resulting views through Robolectric, and uses await to check, in
 * order, the record each callback leaves in Engine's call log. The shadows in @Config turn
 * callbacks into those records, and Ime adds one for keyboard hiding. hold() blocks the render
 * thread so that several UI events can happen before any of them is delivered.
 */
package com.galvarex;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static android.view.inputmethod.EditorInfo.*;
import static com.galvarex.Engine.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.inputmethod.InputMethodManager;
import android.text.InputType;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

/** Dialogs, the editable text field, the sliding web view, driven as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Alert.class, Engine.Assert.class, Engine.SIFAlert.class, Engine.Field.class, Engine.Web.class, UiTest.Ime.class})
public class UiTest {
    /** Tells the engine's calls whether hiding the keyboard named a window. */
    @Implements(InputMethodManager.class)
    public static class Ime extends ShadowInputMethodManager {
        @Implementation protected boolean hideSoftInputFromWindow(IBinder w, int f, ResultReceiver r) {
            // Records only whether a window token was given, then keeps the stock shadow
            // behaviour; editableTextField expects true when the field is removed.
            Engine.rec("hide", w != null);
            return super.hideSoftInputFromWindow(w, f, r);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Clicks a button of the dialog now showing; returns the dialog. */
    static AlertDialog click(int button, String label) {
        // Idles first so that posted work building or showing the dialog has run; the label check
        // makes sure the button constant maps to the expected text.
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(label, d.getButton(button).getText().toString());
        d.getButton(button).performClick();
        idle();
        return d;
    }

    /** Back on the dialog now showing leaves it up: native code still waits for a button. */
    static void back() {
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.onBackPressed();
        assertTrue(d.isShowing());
    }

    /** Holds the render thread until the latch is counted down. */
    static CountDownLatch hold(SIFActivity a) {
        CountDownLatch hold = new CountDownLatch(1);
        // The posted task blocks on the latch, so work queued on the render thread behind it
        // waits; an interrupt only ends the wait early.
        a.runOnRenderThread(() -> { try { hold.await(); } catch (InterruptedException x) { } });
        return hold;
    }

    @Test
    public void mabAlertAndAssertViews() throws Exception {
        Engine.start(null);
        // The constructor's id, 5, is the first number in each alert record, followed by the
        // button index and the caller's value; with two buttons, "No" on negative gives 0 and
        // "Yes" on positive gives 1.
        MabAlertView v = new MabAlertView(5);
        assertFalse(v.Visible());
        v.DisplayAlways("T", "M", "Go", 9);
        click(BUTTON_POSITIVE, "Go");
        await("[alert, 5, 0, 9]");
        // DisplayAlways leaves the view visible after the click, while a Display dismissed by its
        // button clears it.
        assertTrue(v.Visible());
        v.Display("T", "M", "One", null, 3);
        click(BUTTON_POSITIVE, "One");
        await("[alert, 5, 0, 3]");
        assertFalse(v.Visible());
        v.Display("T", "M", "No", "Yes", 0x7a3c001234L);
        click(BUTTON_NEGATIVE, "No");
        // A value wider than 32 bits, 0x7a3c001234, comes back whole in the record.
        await("[alert, 5, 0, " + 0x7a3c001234L + "]");
        v.Display("T", "M", "No", "Yes", 4);
        click(BUTTON_POSITIVE, "Yes");
        await("[alert, 5, 1, 4]");
        int[] buttons = {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE};
        String[] labels = {"Break", "Continue", "Ignore"};
        for (int i = 0; i < 3; i++) {
            // Break, Continue and Ignore on the positive, neutral and negative buttons report 0, 1
            // and 2; back is tried first and must leave the dialog up.
            new MabAssertView(7).Assert("t", "m");
            back();
            click(buttons[i], labels[i]);
            await("[assert, 7, " + i + "]");
        }
    }

    @Test
    public void sifAlertViewOneDialogAtATime() throws Exception {
        Engine.start(null);
        SIFAlertView.CleanUp();
        SIFAlertView.getInstance();
        SIFAlertView.Alert("T", "M", "sure");
        back();
        // The confirming button reports 0 with the caller's string, and the other button reports 1
        // with null; OK and TwoButtonAlert follow the same rule.
        click(BUTTON_POSITIVE, "Yes");
        await("[sifalert, 0, sure]");
        SIFAlertView.Alert("T", "M", "sure");
        click(BUTTON_NEGATIVE, "No");
        await("[sifalert, 1, null]");
        SIFAlertView.OK("T", "M", "fine");
        back();
        click(BUTTON_POSITIVE, "OK");
        await("[sifalert, 0, fine]");
        SIFAlertView.TwoButtonAlert("T", "M", "Accept", "Cancel", "acc");
        back();
        click(BUTTON_NEGATIVE, "Cancel");
        await("[sifalert, 1, null]");
        SIFAlertView.TwoButtonAlert("T", "M", "Accept", "Cancel", "acc");
        click(BUTTON_POSITIVE, "Accept");
        await("[sifalert, 0, acc]");
        String[] labels = {"Break", "Continue", "Ignore"};
        int[] buttons = {BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE};
        for (int i = 0; i < 3; i++) {
            SIFAlertView.AssertAlert("m");
            back();
            click(buttons[i], labels[i]);
            await("[sifassert, " + i + "]");
        }
        // MessageAlert is checked only for showing; a later OK hides it and shows its own dialog,
        // and Dismiss hides that one, so only one SIFAlertView dialog is up at a time.
        SIFAlertView.MessageAlert("T", "M");
        idle();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        SIFAlertView.OK("T", "M", "fine");
        idle();
        assertFalse(message.isShowing());
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ok.isShowing());
        SIFAlertView.Dismiss();
        idle();
        assertFalse(ok.isShowing());
    }

    static EditText create(SIFActivity a, MabUIEditableTextField t, String text, int keyboard, boolean inPlace, boolean nav) {
        // Both navigation arguments get the same nav flag; after 100 ms of looper time the field's
        // background is the last child of the content layout, with the EditText as its first
        // child.
        t.Create(text, keyboard, inPlace, nav, nav);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RelativeLayout bg = (RelativeLayout) a.getContentLayout().getChildAt(a.getContentLayout().getChildCount() - 1);
        EditText e = (EditText) bg.getChildAt(0);
        // A clickable background marks a field that is not in place; the caret starts at the end
        // of the text, and next and previous join the IME options only when nav is set.
        assertEquals(!inPlace, bg.isClickable());
        assertEquals(text, e.getText().toString());
        assertEquals(text.length(), e.getSelectionStart());
        assertEquals(IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE | (nav ? IME_FLAG_NAVIGATE_NEXT | IME_FLAG_NAVIGATE_PREVIOUS : 0), e.getImeOptions());
        return e;
    }

    @Test
    public void editableTextField() throws Exception {
        SIFActivity a = Engine.start(null);
        MabUIEditableTextField t = new MabUIEditableTextField(11);
        EditText e = create(a, t, "hi", 1, false, true);
        // Keyboard 1 gives an email text type, 2 a phone type and 0 plain text; both text types
        // drop suggestions.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, e.getInputType());
        assertTrue(e.hasFocus());
        // Two edits while the render thread is busy: each reports the text it replaced.
        CountDownLatch hold = hold(a);
        e.append("!");
        e.append("?");
        hold.countDown();
        // Each record holds the field id, the text before the edit and the text after it, so the
        // two held edits report hi to hi! and then hi! to hi!?.
        await("[changed, 11, hi, hi!]");
        await("[changed, 11, hi!, hi!?]");
        SIFMoPubPlayHavenTest.offUi(() -> t.SetText("set"));
        e.append("."); // typed before the engine's text is applied: reported, and the echo is not
        Engine.flush();
        // GetText gives the engine's "set" after flush, and the change record for "." still starts
        // from hi!?.
        assertEquals("set", t.GetText());
        await("[changed, 11, hi!?, hi!?.]");
        assertTrue(Engine.calls.toString(), Engine.calls.isEmpty());
        // Done, next and previous each report their own record, and losing focus also reports
        // done.
        e.onEditorAction(IME_ACTION_DONE);
        await("[done, 11]");
        e.onEditorAction(IME_ACTION_NEXT);
        await("[next, 11]");
        e.onEditorAction(IME_ACTION_PREVIOUS);
        await("[prev, 11]");
        e.clearFocus();
        await("[done, 11]");
        RelativeLayout bg = (RelativeLayout) e.getParent();
        // Remove is called off the UI thread; it hides the keyboard with a window token and
        // detaches the background, and a SetText after Remove leaves GetText empty.
        SIFMoPubPlayHavenTest.offUi(() -> { t.Remove(); t.SetText("late"); });
        idle();
        await("[hide, true]");
        assertNull(bg.getParent());
        assertEquals("", t.GetText());

        e = create(a, new MabUIEditableTextField(12), "5", 2, true, false);
        assertEquals(InputType.TYPE_CLASS_PHONE, e.getInputType());
        // An in-place field draws its text in colour 0, which is fully transparent.
        assertEquals(0, e.getCurrentTextColor());
        e = create(a, new MabUIEditableTextField(13), "", 0, false, false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, e.getInputType());
    }

    @Test
    public void slidingWebView() throws Exception {
        SIFActivity a = Engine.start(null);
        SIFWebView w = new SIFWebView(21);
        // The WebView is child 0, and the close button, drawn from web_view_close, is child 1.
        WebView web = (WebView) w.getChildAt(0);
        assertEquals(com.galvarex.bbl.R.drawable.web_view_close, shadowOf(w.getChildAt(1).getBackground()).getCreatedFromResId());
        String url = "https://example.com/a";
        w.LoadUrl(url);
        // LoadUrl loads at once and marks the view as loading, even while it is hidden; Show then
        // makes it the flipper's current view.
        assertTrue(w.IsLoading());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertFalse(w.isShowing());
        w.Show();
        idle();
        assertSame(w, a.getViewFlipper().getCurrentView());

        WebViewClient c = shadowOf(web).getWebViewClient();
        // The URL being loaded stays in the view; any other URL is refused and opened as an
        // ACTION_VIEW intent instead.
        assertFalse(c.shouldOverrideUrlLoading(web, url));
        assertTrue(c.shouldOverrideUrlLoading(web, "https://example.com/b"));
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/b", link.getDataString());
        CountDownLatch hold = hold(a);
        c.onPageFinished(web, url);
        w.LoadUrl(url); // loads again before the render thread hears of the first finish
        hold.countDown();
        await("[loaded, 21]");
        // The held finish is delivered after the second LoadUrl, so IsLoading stays true: a late
        // finish does not end the newer load.
        assertTrue(w.IsLoading());
        c.onPageFinished(web, url);
        await("[loaded, 21]");
        assertFalse(w.IsLoading());
        // An error reports its own record and shows its description in a toast.
        c.onReceivedError(web, -2, "offline", url);
        await("[error, 21]");
        assertEquals("offline", ShadowToast.getTextOfLatestToast());

        // The close button and the activity's back both record closed and take the view out of the
        // flipper.
        w.getChildAt(1).performClick();
        await("[closed, 21]");
        assertEquals(-1, a.getViewFlipper().indexOfChild(w));
        // Robolectric's ViewAnimator shadow keeps its own index, which removing the shown child does not move back.
        a.getViewFlipper().setDisplayedChild(0);
        w.Show();
        idle();
        assertSame(w, a.getViewFlipper().getCurrentView());
        a.onBackPressed();
        await("[closed, 21]");
        assertEquals(-1, a.getViewFlipper().indexOfChild(w));
        // Destroy is queued on the render thread and checked after Engine.flush: the WebView is
        // destroyed and removed from its parent.
        a.runOnRenderThread(w::Destroy);
        Engine.flush();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }
}
