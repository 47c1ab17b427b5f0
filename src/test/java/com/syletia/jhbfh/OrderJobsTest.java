/*
 * Drives the shipping, order-query, order-detail and message screens end to end under Robolectric.
 * Orders go in through the WebView's JavaScript bridge, as the page would submit them, and are
 * then read back in the orders tab, the per-day query screen, the detail screen with its tracking
 * list, and the messages tab. The helpers build on each other: ship taps the shipping tab and
 * calls onCommit by reflection, openQuery follows a tapped order into OrderEvertDayActivity, and
 * search and pickEndDate step back from the result list to the form before changing it. Replies
 * arrive asynchronously, so most steps wait with waitUntil for a condition instead of assuming the
 * data is there. open keeps the ActivityController so that a test can call recreate, and brokenTms
 * swaps the process-wide default ProxySelector and puts it back afterwards.
 */
package com.syletia.jhbfh;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.syletia.jhbfh.activity.FahuoActivity;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.OrderEvertDayActivity;
import com.syletia.jhbfh.activity.OrderMingxiActivity;
import com.syletia.jhbfh.activity.OrderQueryActivity;
import com.syletia.jhbfh.activity.PayRedActivity;
import com.syletia.jhbfh.fragment.LogisticsInfoFragment;
import com.syletia.jhbfh.fragment.OrderProcessFragment;
import com.syletia.jhbfh.fragment.OrderQueryListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test logs in with its own phone number, and the helpers main, tap, find, follow, launch,
 * type, top, waitUntil, waitForDialog and waitForToast, as well as backend, come from JobTest.
 */
public class OrderJobsTest extends JobTest {

    /** The page's part: what the shipping page's button calls on the object registered as "fh". */
    private static void commit(MainActivity m, String... fields) throws Exception {
        // The six fields are passed by position; ship sends name, tel, "20", addr, wl and "1", and
        // the "20" later shows as collect price "20.00".
        fh(find(m, R.id.webview), "onCommit", fields);
    }

    /** The page's script calling that method of the object registered as "fh". */
    private static void fh(WebView web, String name, String... args) throws Exception {
        // The interface object is the one the activity registered on this WebView under "fh", so
        // each screen's bridge is reached through its own WebView.
        Object fh = shadowOf(web).getJavascriptInterface("fh");
        // The method is looked up with one String parameter per argument: getUid with no arguments
        // matches getUid(), and onCommit with six Strings needs a six-String method, otherwise
        // getMethod throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = fh.getClass().getMethod(name, types);
        // Without this, invoke can fail with IllegalAccessException when the bridge's class is not
        // public, even though the method itself is.
        method.setAccessible(true);
        method.invoke(fh, (Object[]) args);
    }

    private static void ship(MainActivity m, String name, String tel, String addr, String wl) throws Exception {
        tap(m, R.id.rl_fahuo);
        commit(m, name, tel, "20", addr, wl, "1");
        // The success dialog is left open; the first test clicks its negative button afterwards to
        // check where the page goes next.
        waitForDialog("订单提交成功");
    }

    private static ListView list(Activity a, int id, int rows) {
        waitUntil(() -> {
            ListView lv = a.getWindow().getDecorView().findViewById(id);
            // The exact row count is part of the condition, so a list still showing an earlier,
            // shorter result is not returned; openQuery(m, 2, 1), for example, waits until both
            // shipped orders are listed.
            return lv.isShown() && lv.getAdapter() != null && lv.getAdapter().getCount() == rows;
        });
        return find(a, id);
    }

    private static View row(ListView lv, int i) {
        // A null convertView makes the adapter build a fresh row, so the texts read reflect the
        // adapter's data at the moment of the call, whatever is drawn on screen.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(ListView lv, int i) {
        // The row index is passed as both position and id, so a listener that reads either value
        // sees the same number.
        lv.performItemClick(row(lv, i), i, i);
    }

    /** Taps the order in that row of the orders tab: the query opens on its day, with that day's list on top. */
    private static OrderEvertDayActivity openQuery(MainActivity m, int orders, int row) {
        tap(m, R.id.rl_order);
        click(list(m, R.id.listview, orders), row);
        // follow returns the screen that the click started, and the wait below holds until its
        // result list fragment is on top.
        OrderEvertDayActivity q = follow(m, OrderEvertDayActivity.class);
        waitUntil(() -> top(q) instanceof OrderQueryListFragment);
        return q;
    }

    /** Types the four search fields, taps 查询 and returns the result list, which must hold that many rows. */
    private static ListView search(OrderEvertDayActivity q, String code, String name, String tel, String wl, int rows) {
        // The four search fields sit on the form behind the result list, so when the list is
        // showing, back is tapped first to reach them.
        if (top(q) instanceof OrderQueryListFragment) {
            tap(q, R.id.back);
        }
        // An empty string leaves that field blank, so search(q, "", "", "", "", 2) returns every
        // order within the chosen dates.
        type(q, R.id.tv_code, code);
        type(q, R.id.tv_consineename, name);
        type(q, R.id.tv_consineetel, tel);
        type(q, R.id.tv_logistics, wl);
        tap(q, R.id.to_select);
        waitUntil(() -> top(q) instanceof OrderQueryListFragment);
        return list(q, R.id.order_list, rows);
    }

    private static void pickEndDate(OrderEvertDayActivity q, Calendar c) {
        if (top(q) instanceof OrderQueryListFragment) {
            tap(q, R.id.back);
        }
        tap(q, R.id.end_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and DatePicker months are both zero-based, so the month passes through
        // unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the picker has closed keeps the next tap from landing while the dialog is
        // still showing.
        waitUntil(() -> !picker.isShowing());
    }

    /** A screen held by its controller, so that it can be recreated as a rotation does. */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume, and idling the main looper
        // then runs anything those callbacks posted before the controller is returned.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Runs the step while OkHttp 2's calls (the TMS flow) meet a server that sends a broken reply. */
    private static void brokenTms(Runnable step) throws IOException {
        ProxySelector was = ProxySelector.getDefault();
        // Port 0 takes a free port on loopback with a backlog of one, and try-with-resources
        // closes the socket when the step ends.
        try (ServerSocket bad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    // Only the first connection gets an answer: the request is read (up to 8192
                    // bytes), then "x\r\n" is written, which is not an HTTP status line, so the
                    // client's call fails while it parses the reply.
                    Socket s = bad.accept();
                    s.getInputStream().read(new byte[8192]);
                    s.getOutputStream().write("x\r\n".getBytes());
                } catch (IOException e) {
                    // the step is over
                }
            }).start();
            // Every URI is sent through the broken server as an HTTP proxy, so any client that
            // takes its proxy from the default selector hits it.
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, bad.getLocalSocketAddress()));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                }
            });
            step.run();
        } finally {
            // The earlier selector comes back even when the step throws, so later tests reach the
            // normal backend.
            ProxySelector.setDefault(was);
        }
    }

    private static ListView tracking(OrderMingxiActivity d, int rows) {
        // Tracking opens as OrderProcessFragment on top of the detail screen, and its list then
        // has to reach the expected number of rows.
        tap(d, R.id.to_orderprocess);
        waitUntil(() -> top(d) instanceof OrderProcessFragment);
        return list(d, R.id.listview, rows);
    }

    @Test
    public void shipSubmitsTheOrderEmptyFieldsFailAndOtherPagesAreIgnored() throws Exception {
        MainActivity m = main("13800000011");
        // The shipping form succeeds here; the checks after it cover the bridge's other calls, an
        // empty submission and a page from another host.
        ship(m, "赵六", "13900000011", "哈尔滨道里区", "顺达物流");
        WebView web = find(m, R.id.webview);
        fh(web, "getUid");
        // getUid answers by loading a javascript: URL that hands the uid back to the page.
        waitUntil(() -> "javascript:setUid('10001')".equals(shadowOf(web).getLastLoadedUrl()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The success dialog's negative button sends the WebView to the download page.
        waitUntil(() -> "http://web.example:8999/wldownload/index.html".equals(shadowOf(web).getLastLoadedUrl()));
        // All-empty fields are refused with the insert-failure dialog.
        commit(m, "", "", "", "", "", "1");
        waitForDialog("订单插入失败");

        // After the WebView client has handled a URL from another host, a commit from that page
        // must neither show a dialog nor store an order.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/form.html");
        Dialog before = ShadowDialog.getLatestDialog();
        commit(m, "钱七", "13900000012", "20", "南岗区", "北方快运", "1");
        waitUntil(() -> true);
        assertSame(before, ShadowDialog.getLatestDialog());
        tap(m, R.id.rl_order);
        // Only the first order is listed, which shows that the commit from the other page was not
        // stored.
        assertEquals("赵六", text(row(list(m, R.id.listview, 1), 0), R.id.name));

        // the older twin, FahuoActivity, alike
        WebView twin = find(launch(FahuoActivity.class, new Intent()), R.id.webview);
        // FahuoActivity takes the same six fields but, unlike MainActivity, loads a different page
        // after its success dialog.
        fh(twin, "onCommit", "孙八", "13900000013", "20", "香坊区", "北方快运", "1");
        ((AlertDialog) waitForDialog("订单提交成功")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> "http://orders.example:8999/wldownload/jhb.html".equals(shadowOf(twin).getLastLoadedUrl()));
        fh(twin, "getUid");
        waitUntil(() -> "javascript:setUid('10001')".equals(shadowOf(twin).getLastLoadedUrl()));
    }

    @Test
    public void anOrderOpensQueryDetailTmsTrackingAndTheCompanyPage() throws Exception {
        MainActivity m = main("13800000021");
        ship(m, "钱七", "13900000022", "南岗区", "自家车队");
        // The order shipped just before this call is dated 2026-12-01, so the two orders fall on
        // different days.
        backend.dateLastOrder("2026-12-01");
        ship(m, "赵六", "13900000021", "哈尔滨道里区", "顺达物流");
        // Row 1 of the orders tab is the order dated 2026-12-01, and the query screen opens on
        // that day holding only that order.
        OrderEvertDayActivity day = openQuery(m, 2, 1);
        assertEquals("钱七", text(row(list(day, R.id.order_list, 1), 0), R.id.consineename));
        tap(day, R.id.back);
        // Both the start date and the end date are set to the tapped order's day.
        assertEquals("开始时间：2026-12-01", text(day, R.id.start_date));
        assertEquals("结束时间：2026-12-01", text(day, R.id.end_date));

        OrderEvertDayActivity q = openQuery(m, 2, 0);
        View r = row(list(q, R.id.order_list, 1), 0);
        String oldcode = text(r, R.id.oldcode);
        // The pickup column joins the address and the logistics name with "-", here "哈尔滨道里区" and
        // "顺达物流".
        assertEquals("哈尔滨道里区-顺达物流", text(r, R.id.pickupaddr));
        assertEquals("20.00", text(r, R.id.collectprice));

        click(find(q, R.id.order_list), 0);
        OrderMingxiActivity d = follow(q, OrderMingxiActivity.class);
        // The detail screen carries the order's code with a prefix, and the end address joins
        // address and consignee name with "-".
        assertEquals("单号：" + oldcode, ((TextView) find(d, R.id.code)).getText().toString());
        assertEquals("哈尔滨道里区-赵六", ((TextView) find(d, R.id.end_addr)).getText().toString());

        // For an order handled by a logistics company, the tracking list holds two entries with
        // the newer one first: row 0 is the pickup and row 1 the submission.
        ListView flow = tracking(d, 2);
        assertEquals("顺达物流已揽收", text(row(flow, 0), R.id.detail));
        assertEquals("订单已提交，等待揽收", text(row(flow, 1), R.id.detail));
        tap(d, R.id.back);

        TextView wl = find(d, R.id.tv_logistics);
        ((Spanned) wl.getText()).getSpans(0, wl.length(), ClickableSpan.class)[0].onClick(wl);
        waitUntil(() -> top(d) instanceof LogisticsInfoFragment);
        assertEquals("http://203.0.113.20:8099/question/wlname.aspx?name=顺达物流",
                shadowOf((WebView) find(d, R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void searchFiltersByEachFieldAndDateAndPlainOrdersHaveOnlyTheirOwnFlow() throws Exception {
        MainActivity m = main("13800000031");
        ship(m, "赵六", "13900000031", "道里区", "顺达物流");
        ship(m, "钱七", "13900000032", "南岗区", "自家车队");
        OrderEvertDayActivity q = openQuery(m, 2, 0);
        // With every field blank, both orders come back, and the code of the first row is kept for
        // the code search below.
        String code = text(row(search(q, "", "", "", "", 2), 0), R.id.oldcode);

        // Each field on its own narrows the result to one order, and the logistics field matches
        // on part of the name ("顺达").
        assertEquals(code, text(row(search(q, code, "", "", "", 1), 0), R.id.oldcode));
        assertEquals("赵六", text(row(search(q, "", "赵六", "", "", 1), 0), R.id.consineename));
        assertEquals("13900000032", text(row(search(q, "", "", "13900000032", "", 1), 0), R.id.phone));
        assertEquals("赵六", text(row(search(q, "", "", "", "顺达", 1), 0), R.id.consineename));

        // With yesterday as the end date, both orders made today fall outside the range, so the
        // search returns no rows.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        pickEndDate(q, c);
        search(q, "", "", "", "", 0);
        // Once the end date is today again, orders can be found, and the own-fleet order's
        // tracking has only its submission entry.
        pickEndDate(q, Calendar.getInstance());
        click(search(q, "", "钱七", "", "", 1), 0);
        OrderMingxiActivity d = follow(q, OrderMingxiActivity.class);
        assertEquals("订单已提交，等待揽收", text(row(tracking(d, 1), 0), R.id.detail));
    }

    @Test
    public void eachScreenKeepsItsOwnOrderWhenAnotherOpensOrItIsRecreated() throws Exception {
        MainActivity m = main("13800000051");
        ship(m, "钱七", "13900000052", "南岗区", "自家车队");
        backend.dateLastOrder("2026-12-01");
        ship(m, "赵六", "13900000051", "道里区", "顺达物流");
        // 钱七's day, rotated after today's query opened, keeps its own list
        ActivityController<OrderEvertDayActivity> day = open(OrderEvertDayActivity.class, openQuery(m, 2, 1).getIntent());
        waitUntil(() -> top(day.get()) instanceof OrderQueryListFragment);
        OrderEvertDayActivity today = openQuery(m, 2, 0);
        // The recreated screen still shows its own day's single order, even though a query for
        // another day opened in between.
        day.recreate();
        ListView kept = list(day.get(), R.id.order_list, 1);
        assertEquals("钱七", text(row(kept, 0), R.id.consineename));
        click(kept, 0);

        // two detail screens: the first one calls and tracks its own order, also after a rotation
        ActivityController<OrderMingxiActivity> d1 = open(OrderMingxiActivity.class, follow(day.get(), OrderMingxiActivity.class).getIntent());
        click(list(today, R.id.order_list, 1), 0);
        OrderMingxiActivity d2 = follow(today, OrderMingxiActivity.class);
        // CALL_PHONE is granted before the tap; the intent the tap starts carries "tel:" and the
        // consignee's phone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(d1.get(), R.id.end_tel);
        assertEquals("tel:13900000052", shadowOf(d1.get()).getNextStartedActivity().getData().toString());
        tap(d1.get(), R.id.to_orderprocess);
        waitUntil(() -> top(d1.get()) instanceof OrderProcessFragment);
        assertEquals("钱七", text(d1.get(), R.id.name));
        // 赵六's TMS flow cannot be had: his own flow still shows
        brokenTms(() -> assertEquals("订单已提交，等待揽收", text(row(tracking(d2, 1), 0), R.id.detail)));
        // After recreation, the tracking screen still shows its own consignee's name.
        d1.recreate();
        assertEquals("钱七", text(d1.get(), R.id.name));

        // the date picked after a rotation reaches its field
        ActivityController<OrderQueryActivity> q = open(OrderQueryActivity.class, new Intent());
        tap(q.get(), R.id.end_date);
        // The picker was opened before recreation, and the chosen date still reaches the end-date
        // field of the new screen.
        q.recreate();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 2 is March because months are zero-based, giving "2026-03-05".
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "结束时间：2026-03-05".equals(text(q.get(), R.id.end_date)));
    }

    @Test
    public void messagesShowOrdersAndARedPacketThatCreditsOnce() throws Exception {
        MainActivity m = main("13800000041");
        ship(m, "赵六", "13900000041", "道里区", "顺达物流");
        tap(m, R.id.rl_message);
        // A single shipment gives two messages: the order message in row 0 and a red packet in row
        // 1.
        ListView lv = list(m, R.id.listview, 2);
        View order = row(lv, 0), red = row(lv, 1);
        assertEquals(View.VISIBLE, order.findViewById(R.id.ll_tv_mess).getVisibility());
        assertEquals("订单提交成功", text(order, R.id.tv_title));
        // The creation time must be shown without a ".".
        assertFalse(text(order, R.id.tv_createtime).contains("."));
        assertEquals(View.VISIBLE, red.findViewById(R.id.ll_hongbao).getVisibility());
        assertEquals("5.00", text(red, R.id.tv_hb_title));

        red.findViewById(R.id.btn_hb_go).performClick();
        PayRedActivity p = follow(m, PayRedActivity.class);
        // The first tap credits the packet; the second only reports it as already received.
        tap(p, R.id.btn_receive);
        waitForToast("领取成功");
        tap(p, R.id.btn_receive);
        waitForToast("已领取");

        tap(m, R.id.rl_money);
        // The money tab shows 5.00, the packet's amount credited once.
        waitUntil(() -> "5.00".equals(((TextView) find(m, R.id.money)).getText().toString()));
    }
}
