package com.tallelix.aeroflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Plays the user and the activity stack: starts MainActivity, taps views, list rows, dialog
 * buttons and menu items, starts every screen the app asks for, and hands results back to the
 * screen that asked for them. Background tasks run in line (TestSupport.inlineTasks).
 */
public class UserDriver {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();

    /** Starts the app with the phone on Wi-Fi, as at home. */
    public static UserDriver launch() {
        // The phone's clock shows today: Robolectric's framework clock (android.text.format.Time) starts at 1970.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestSupport.setWifi(true);
        TestSupport.inlineTasks();
        UserDriver driver = new UserDriver();
        driver.stack.push(new Entry(Robolectric.buildActivity(MainActivity.class).setup(), -1, null));
        return driver.settle();
    }

    public Activity top() {
        return stack.peek().controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) {
            throw new AssertionError("on " + activity.getClass().getSimpleName() + ", not " + type.getSimpleName());
        }
        return (T) activity;
    }

    /** The dialog on top, or null when none shows. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Taps the view with that id name, in the dialog on top or else on the screen; a greyed-out view does nothing. */
    public UserDriver click(String idName) {
        View view = find(idName);
        if (view.isEnabled()) view.performClick();
        return settle();
    }

    /** The home key, then the app opened again: the screen on top is paused and stopped, then restarted and resumed. */
    public UserDriver background() {
        stack.peek().controller.pause().stop();
        stack.peek().controller.restart().resume();
        return settle();
    }

    public UserDriver type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        return settle();
    }

    /** Taps row n of the screen's list. */
    public UserDriver item(int position) {
        ListView list = findList(dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView());
        shadowOf(list).populateItems();
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        return settle();
    }

    /** Presses a button of the dialog on top: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public UserDriver button(int which) {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) throw new AssertionError("no dialog with buttons shows");
        ((AlertDialog) dialog).getButton(which).performClick();
        return settle();
    }

    public UserDriver ok() {
        return button(DialogInterface.BUTTON_POSITIVE);
    }

    public UserDriver cancel() {
        return button(DialogInterface.BUTTON_NEGATIVE);
    }

    public UserDriver menu(String idName) {
        shadowOf(top()).clickMenuItem(id(idName));
        return settle();
    }

    public UserDriver back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
        return settle();
    }

    /** The texts a user reads: the dialog on top, else the screen and its title. */
    public String screen() {
        Dialog dialog = dialog();
        return TestSupport.texts(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView());
    }

    /** Runs what is queued, starts the screens asked for and closes the finished ones, until nothing moves. */
    public UserDriver settle() {
        for (int round = 0; round < 50; round++) {
            TestSupport.idle();
            Activity activity = top();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                start(next.intent, next.requestCode);
                continue;
            }
            if (activity.isFinishing() && stack.size() > 1) {
                Entry done = stack.pop();
                done.controller.pause();
                if (done.requestCode >= 0) {
                    shadowOf(top()).receiveResult(done.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                stack.peek().controller.restart().resume();
                done.controller.stop().destroy();   // as Android does: the screen below starts before this one stops
                continue;
            }
            return this;
        }
        throw new AssertionError("the screens never settle");
    }

    private void start(Intent intent, int requestCode) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) stack.pop().controller.pause().stop().destroy();
        } else {
            stack.peek().controller.pause();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (!stack.isEmpty()) stack.peek().controller.stop();
            stack.push(new Entry(controller, requestCode, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private int id(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        if (id == 0) throw new AssertionError("no id " + idName);
        return id;
    }

    private View find(String idName) {
        int id = id(idName);
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = top().getWindow().getDecorView().findViewById(id);
        if (view == null) throw new AssertionError("no view " + idName + " on " + top().getClass().getSimpleName());
        return view;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of a TextView by id name, for checks. */
    public String text(String idName) {
        return ((TextView) find(idName)).getText().toString();
    }

    /** Presses the keyboard's Done key in a text field. */
    public UserDriver done(String idName) {
        ((TextView) find(idName)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        return settle();
    }

    /** Presses and lifts the view with that id name, for buttons that act on touch (Utils.OnMultipleClickListener). */
    public UserDriver press(String idName) {
        View view = find(idName);
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        return settle();
    }

    /** Types into the first text field of the dialog on top (fields without an id, such as password prompts). */
    public UserDriver typeInDialog(String text) {
        EditText field = findField(dialog().getWindow().getDecorView());
        if (field == null) throw new AssertionError("no text field in the dialog");
        field.setText(text);
        return settle();
    }

    private static EditText findField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findField(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
