/*
 * Drives the main screen under Robolectric: tab switching and highlighting, the back key with the
 * quit prompt and the web page's own history, the upgrade download, push routing to tabs, and the
 * chat adapter's sent and received rows. Most tests start from main, which registers a fresh
 * member with the backend and logs in. They then act through tap, back and broadcasts, and poll
 * with waitUntil because replies arrive asynchronously. TABS, ICONS, TEXTS and FRAGMENTS are
 * parallel arrays indexed by tab position, so assertTab can check one tab against all five.
 */
package com.syletia.jhbfh;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.adapter.ShopListAdapter;
import com.syletia.jhbfh.bean.ChatBean;
import com.syletia.jhbfh.fragment.MainDiscounts;
import com.syletia.jhbfh.fragment.MainFahuo;
import com.syletia.jhbfh.fragment.MainMoney;
import com.syletia.jhbfh.fragment.MainOrder;
import com.syletia.jhbfh.fragment.MainSetting;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppJobsTest extends JobTest {

    /**
     * All four arrays are read by the same index 0 to 4, and the tests pass those indices
     * directly, so reordering one array without the others breaks assertTab.
     */
    private static final int[] TABS = {R.id.rl_money, R.id.rl_fahuo, R.id.rl_order, R.id.rl_message, R.id.rl_setting};
    private static final int[] ICONS = {R.id.main_money_image, R.id.main_auto_image, R.id.main_form_image, R.id.main_discount_image, R.id.main_setting_image};
    private static final int[] TEXTS = {R.id.main_money_text, R.id.main_auto_text, R.id.main_form_text, R.id.main_discount_text, R.id.main_setting_text};
    private static final Class<?>[] FRAGMENTS = {MainMoney.class, MainFahuo.class, MainOrder.class, MainDiscounts.class, MainSetting.class};

    /** The content fragment is that tab's, and only that tab's icon and text are highlighted. */
    private static void assertTab(MainActivity m, int tab) {
        assertEquals(FRAGMENTS[tab], m.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
        // The colours are resolved from resources rather than hard-coded: the chosen tab's text
        // must use logo_color and every other tab main_gray.
        int on = m.getResources().getColor(R.color.logo_color), off = m.getResources().getColor(R.color.main_gray);
        for (int i = 0; i < TABS.length; i++) {
            // Every tab is checked, not only the chosen one, so a highlight left over from an
            // earlier tap fails the test.
            assertEquals(i == tab, ((ImageView) m.findViewById(ICONS[i])).isSelected());
            assertEquals(i == tab ? on : off, ((TextView) m.findViewById(TEXTS[i])).getCurrentTextColor());
        }
    }

    /**
     * Sends a full down-then-up press and returns whether the down event was consumed, which the
     * shipping-tab test expects to be true when the web view went back.
     */
    private static boolean back(MainActivity m) {
        boolean handled = m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A condition that is already true makes waitUntil idle the main looper once, running
        // whatever the key posted before the caller checks.
        waitUntil(() -> true);
        return handled;
    }

    @Test
    public void eachTabShowsItsFragmentAndHighlightsItself() {
        MainActivity m = main("13800000051");
        assertTab(m, 0);
        // Visits tabs 1 to 4 and returns to 0, so each switch starts from a different highlighted
        // tab.
        for (int tab : new int[]{1, 2, 3, 4, 0}) {
            tap(m, TABS[tab]);
            assertTab(m, tab);
        }
        // After a tap on tv_card_number on the money tab, the setting tab must still be reachable
        // and highlighted.
        tap(m, R.id.tv_card_number);
        tap(m, R.id.rl_setting);
        assertTab(m, 4);
    }

    @Test
    public void backAsksToQuitButOnTheShippingTabGoesBackInThePageFirst() {
        MainActivity m = main("13800000052");
        // Records the latest dialog so the volume key can be shown to open no new one.
        Dialog none = ShadowDialog.getLatestDialog();
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertSame(none, ShadowDialog.getLatestDialog());
        // Back on the money tab does not finish the activity; it shows the quit prompt, which is
        // then dismissed with its negative button.
        back(m);
        assertFalse(m.isFinishing());
        ((AlertDialog) waitForDialog("是否退出程序")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        tap(m, R.id.rl_fahuo);
        WebView web = find(m, R.id.webview);
        // The shadow lets the test declare that the page has history; back must then call goBack
        // once and show no dialog.
        shadowOf(web).setCanGoBack(true);
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(back(m));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertSame(before, ShadowDialog.getLatestDialog());

        // Without history, back falls through to the quit prompt and goBack is not called again,
        // so the count stays at 1.
        shadowOf(web).setCanGoBack(false);
        back(m);
        waitForDialog("是否退出程序");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndTheUnsignedFileIsDeletedNotInstalled() {
        // The backend reports version 2, which the app offers as an upgrade.
        backend.setSeed("installVersion", "2");
        MainActivity m = main("13800000053");
        ((AlertDialog) waitForDialog("升级提示")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File apk = new File(Environment.getExternalStorageDirectory(), "rbjhb/test.apk");
        // Waits for a progress dialog that reached 100 and was closed, then requires the folder to
        // exist and the downloaded file to be gone.
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof ProgressDialog && ((ProgressDialog) d).getProgress() == 100 && !d.isShowing()) {
                    return apk.getParentFile().isDirectory() && !apk.exists();
                }
            }
            return false;
        });
        // Drains every started intent; none may carry the package-archive type, so no install was
        // launched.
        for (Intent i; (i = shadowOf(m).getNextStartedActivity()) != null; ) {
            assertNotEquals("application/vnd.android.package-archive", i.getType());
        }
    }

    @Test
    public void anUnreadableVersionIsPassedOverAndAFailedDownloadIsToasted() throws Exception {
        // With a version string the app cannot take as newer, the activity keeps running for two
        // seconds without an upgrade flow.
        backend.setSeed("installVersion", "1.2");
        MainActivity m = main("13800000055");
        long end = System.currentTimeMillis() + 2000;
        // waitUntil sleeps 50 ms per round, so this idles the looper for about two seconds.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertFalse(m.isFinishing());
        backend.setSeed("installVersion", "2");
        launch(MainActivity.class, new Intent());
        Dialog offer = waitForDialog("升级提示");
        // A plain file where the download folder would go makes the download fail, which must end
        // in the failure toast.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "rbjhb").createNewFile());
        ok(offer);
        waitForToast("下载失败");
    }

    @Test
    public void pushRegistersTheAliasAndOpensTheOrdersOrMessagesTab() {
        MainActivity m = main("13800000054");
        // The Alias flag becomes true once the push alias has been registered.
        waitUntil(() -> SharedPreferencesUtils.getBooleanValue("Alias"));
        // Push type 3 opens the orders tab at index 2 and type 4 the messages tab at index 3; each
        // push starts a new MainActivity, which follow launches.
        assertTab(openPush(m, "3"), 2);
        assertTab(openPush(m, "4"), 3);
    }

    /** Sends the broadcast that the push service sends when the user opens a notification. */
    private static MainActivity openPush(MainActivity m, String type) {
        // The category is the app's package name so the broadcast reaches the app's receivers; the
        // extra is JSON carrying a type and an order id of 12.
        m.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").addCategory(m.getPackageName())
                .putExtra("cn.jpush.android.EXTRA", "{\"type\":\"" + type + "\",\"oid\":\"12\"}"));
        return follow(m, MainActivity.class);
    }

    @Test
    public void sentAndReceivedChatMessagesGetTheirOwnRows() {
        // A bare ListView gives the adapter a parent and a context without launching an activity.
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // The value in the sixth position chooses the row kind: 2 builds a sent row and 1 a
        // received row, as the assertions below show.
        ShopListAdapter adapter = new ShopListAdapter(parent.getContext(), Arrays.asList(
                new ChatBean(1, 10001, "2026-12-17 10:20:30.5", "我要发货", 7, 2, 0),
                new ChatBean(2, 10001, "2026-12-17 10:21:05.0", "好的，马上安排", 7, 1, 0)));
        View sent = adapter.getView(0, null, parent), received = adapter.getView(1, null, parent);
        assertEquals("我要发货", ((TextView) sent.findViewById(R.id.tv_sendMsg)).getText().toString());
        // The time is cut to whole seconds, so a timestamp ending in .5 is shown without the
        // fraction.
        assertEquals("2026-12-17 10:20:30", ((TextView) sent.findViewById(R.id.tv_time)).getText().toString());
        // Each row layout holds only its own message view, so the other side's id is absent.
        assertNull(sent.findViewById(R.id.tv_recriveMsg));
        assertEquals("好的，马上安排", ((TextView) received.findViewById(R.id.tv_recriveMsg)).getText().toString());
        assertEquals("2026-12-17 10:21:05", ((TextView) received.findViewById(R.id.tv_time)).getText().toString());
        assertNull(received.findViewById(R.id.tv_sendMsg));

        // A null time shows as empty text; the rows are requested in reverse order, received
        // first.
        adapter = new ShopListAdapter(parent.getContext(), Arrays.asList(
                new ChatBean(3, 10001, null, "在吗", 7, 2, 0), new ChatBean(4, 10001, null, "在的", 8, 1, 0)));
        for (int i : new int[]{1, 0}) {
            assertEquals("", ((TextView) adapter.getView(i, null, parent).findViewById(R.id.tv_time)).getText().toString());
        }
        // kfuid ends as 8, the fifth argument of the received message, even though the sent row
        // with 7 was built after it, so the sent row does not overwrite it.
        assertEquals(8, parent.getContext().getSharedPreferences("jhbfh", Context.MODE_PRIVATE).getInt("kfuid", 0));
    }
}
