package com.syletia.jhbfh;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.StandInBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the stand-in backend, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static StandInBackend backend;

    @Before
    public void startBackend() {
        if (backend == null) {
            backend = StandInBackend.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        }
        backend.reset();
    }

    /** Idles the main looper until the condition holds, for at most eight seconds. */
    protected static void waitUntil(Callable<Boolean> condition) {
        for (int i = 0; i < 160; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception | AssertionError e) {
                // not there yet
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    protected static void waitForToast(final String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for a shown dialog whose message holds the text, and returns it. */
    protected static Dialog waitForDialog(final String text) {
        waitUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && dialogText(d).contains(text);
        });
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collectText(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    protected static void collectText(View v, StringBuilder sb) {
        if (v instanceof TextView && v.isShown()) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectText(g.getChildAt(i), sb);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Waits for the next activity that `from` starts, which must be of class cls, and launches it.
     * Permission requests, which Robolectric records as started intents without a component, are passed over.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            while (i != null && i.getComponent() == null) {
                i = shadowOf(from).getNextStartedActivity();
            }
            next[0] = i;
            return i != null;
        });
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return launch(cls, next[0]);
    }

    /** The shown view with that id: hidden fragments below the top one hold the same ids. */
    protected static <V extends View> V find(Activity a, int id) {
        V v = find(a.getWindow().getDecorView(), id);
        assertNotNull("no shown view " + a.getResources().getResourceEntryName(id), v);
        return v;
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View v, int id) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return (V) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                V found = find(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the button, holds the request it sends on a local socket while the user leaves, then drops the
     * connection, so that the request fails after the screen is gone.
     */
    protected static void leaveDuringRequest(Activity a, int button, Runnable leave) throws Exception {
        com.squareup.okhttp.ConnectionPool.getDefault().evictAll();
        try (java.net.ServerSocket held = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(held.getLocalPort()));
            tap(a, button);
            held.setSoTimeout(8000);
            java.net.Socket request = held.accept();
            leave.run();
            request.close();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        }
    }

    /** Types phone and password into the launcher's login screen and taps login. */
    protected static com.syletia.jhbfh.activity.Register login(String phone, String pass) {
        com.syletia.jhbfh.activity.Register register = launch(com.syletia.jhbfh.activity.Register.class, new Intent());
        type(register, R.id.et_tel, phone);
        type(register, R.id.et_pass, pass);
        tap(register, R.id.login);
        return register;
    }

    /** A new member in the stand-in, logged in through the launcher: the main screen. */
    protected static com.syletia.jhbfh.activity.MainActivity loginToMain(String phone, String pass) {
        backend.addMember(phone, pass);
        return follow(login(phone, pass), com.syletia.jhbfh.activity.MainActivity.class);
    }

    /** A new member, real-name checked in the stand-in, logged in: the main screen stays on the money tab. */
    protected static com.syletia.jhbfh.activity.MainActivity main(String phone) {
        String uid = backend.addMember(phone, "abc123");
        backend.realname(uid, "张伟", "230102199001011234");
        return follow(login(phone, "abc123"), com.syletia.jhbfh.activity.MainActivity.class);
    }

    /** The fragment on top in the activity's content. */
    protected static android.support.v4.app.Fragment top(Activity a) {
        return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.content);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) find(a, id)).getText().toString();
    }

    protected static String rowText(android.widget.ListView lv, int i, int id) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    /** Taps a shown dialog's positive button. */
    protected static void ok(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) find(a, id)).setText(text);
    }

    protected static void tap(Activity a, int id) {
        find(a, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
