/*
 * Tests the money tab and MoneyActivity flows against the backend: the account display, the
 * real-name and card prompts, the web pages, recharge, pay, withdraw, transfer and the paged
 * statement. member registers, real-name checks and binds cards, then logs in, while rb and post
 * prepare backend state over HTTP as the app's servers take it. answer can point all of the app's
 * traffic at a local socket that returns one raw reply, to provoke network and parse failures. The
 * http.proxyPort system property is shared state: answer swaps it, the @After hook restores it,
 * and both HTTP clients' pools are emptied so that a reused connection does not bypass the swap.
 */
package com.syletia.jhbfh;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.andview.refreshview.XRefreshView;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.MoneyActivity;
import com.syletia.jhbfh.activity.MoneySystemActivity;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.fragment.BankList;
import com.syletia.jhbfh.fragment.MainSetting;
import com.syletia.jhbfh.fragment.PayValid;
import com.syletia.jhbfh.fragment.Realname;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.squareup.okhttp.ConnectionPool;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoneyJobsTest extends JobTest {
    /**
     * PASS is the login password; PAY is the pay password that setPayPassword sets.
     */
    private static final String PASS = "abc123", PAY = "123456";
    private static final String ICBC = "6222021001123456789", CCB = "6217001210024681357";
    private static final String ICBC_TEL = "13900000011", CCB_TEL = "13900000012";
    /**
     * Raw replies for answer: HTML is a well-formed HTTP response whose body is not data, while
     * BROKEN is not HTTP at all, so the request fails on the connection.
     */
    private static final String HTML = "HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n<html>error</html>", BROKEN = "garbage\r\n\r\n";
    private static ServerSocket other;
    /**
     * Filled by member for the current test; bindId holds the id of the last bound card.
     */
    private String uid, memberNo, bindId;

    /** A real-name-checked member with the given cards (number, phone, ...), logged in, its money tab loaded. */
    private MainActivity member(String phone, String... cards) {
        uid = backend.addMember(phone, PASS);
        memberNo = backend.realname(uid, "张三", "230102199001011234");
        // cards come in number and phone pairs; an odd count would read past the end of the array.
        for (int i = 0; i < cards.length; i += 2) {
            bindId = backend.bindCard(memberNo, cards[i], cards[i + 1]);
        }
        MainActivity main = loginToMain(phone, PASS);
        // rbnum is stored once the money tab has fetched the account, so this waits for that load.
        waitUntil(() -> memberNo.equals(SharedPreferencesUtils.getStringValue("rbnum")));
        return main;
    }

    private static MoneyActivity open(MainActivity main, int button, String list) {
        tap(main, button);
        MoneyActivity m = follow(main, MoneyActivity.class);
        // Each money button passes a list extra naming its flow; the tests use 1 for recharge, 2
        // pay, 3 withdraw, 4 statement and 5 transfer.
        assertEquals(list, m.getIntent().getStringExtra("list"));
        return m;
    }

    /** Taps refresh on the money tab and waits for the balance shown. */
    private static void refreshUntil(MainActivity main, String balance) {
        tap(main, R.id.refresh);
        waitUntil(() -> balance.equals(text(main, R.id.money)));
    }

    /** Scrolls the list to its last row and lets the app's 100 ms load delay pass. */
    private static void scrollToEnd(ListView lv) {
        // Selecting the last row triggers load-more, and 200 ms of looper time covers the 100 ms
        // delay.
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Posts a form to the stand-in, as the app's servers take it. */
    private static String post(String path, String... kv) throws Exception {
        StringBuilder f = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            // Form-encodes the pairs joined by '&'; for example ("state", "a b") gives state=a+b.
            f.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        // The host is never contacted directly: with http.proxyHost set by JobTest,
        // HttpURLConnection sends the request to the local proxy port, which is the backend unless
        // answer has swapped it.
        HttpURLConnection c = (HttpURLConnection) new URL("http://203.0.113.1:8888/" + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(f.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String rb(String... kv) throws Exception {
        return post("RongBaoInterface.ashx", kv);
    }

    /** The app's requests go to a local server that gives each this raw reply; null: back to the stand-in. */
    @After
    public void answer() throws Exception {
        answer(null);
    }

    /**
     * Both OkHttp clients' pools are emptied first, because a pooled connection would keep talking
     * to the previous port.
     */
    private static void answer(String raw) throws Exception {
        ConnectionPool.getDefault().evictAll();
        ReflectionHelpers.<okhttp3.OkHttpClient>getStaticField(OkHttpUtils.class, "client").connectionPool().evictAll();
        // Closing the old socket makes its thread's accept throw, which ends that thread.
        if (other != null) {
            other.close();
        }
        // A backlog of 5 lets several app requests wait while the thread serves one at a time.
        other = raw == null ? null : new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        System.setProperty("http.proxyPort", String.valueOf(raw == null ? backend.port() : other.getLocalPort()));
        ServerSocket ss = other;
        if (ss == null) {
            return;
        }
        // Serves connections one by one: it reads the header up to the blank line, skips the body
        // by Content-Length, writes raw and closes; any error, including the socket being closed,
        // ends the loop.
        new Thread(() -> {
            while (true) {
                try (Socket c = ss.accept()) {
                    StringBuilder head = new StringBuilder();
                    // Reads a byte at a time so nothing past the header is consumed; end of stream
                    // (-1) also stops the read.
                    for (int b; !head.toString().endsWith("\r\n\r\n") && (b = c.getInputStream().read()) >= 0; ) {
                        head.append((char) b);
                    }
                    Matcher len = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    // The body is read before the reply so the client can finish sending; without
                    // a Content-Length header no body is read.
                    c.getInputStream().readNBytes(len.find() ? Integer.parseInt(len.group(1)) : 0);
                    c.getOutputStream().write(raw.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    private static void waitUntilLoaded(MoneyActivity m) {
        // The tests take loading_view becoming GONE as the sign that a request has ended, failures
        // included.
        waitUntil(() -> m.findViewById(R.id.loading_view).getVisibility() == View.GONE);
    }

    private void setPayPassword() throws Exception {
        // The backend replies as code:message, and 0000 marks success.
        assertEquals("0000:设置成功", rb("state", "Pmember_SetPWD", "member_no", memberNo, "password", PAY));
    }

    @Test
    public void moneyTabShowsTheAccountAndRefreshReloadsIt() throws Exception {
        MainActivity main = member("13900000001", ICBC, ICBC_TEL);
        // A member with a real name and one card but no pay password or vip number shows 2/4;
        // after the balance, pay password and vip number are set below, it shows 4/4.
        assertEquals("认证2/4", text(main, R.id.tv_all));
        assertEquals("预收款￥0.00", text(main, R.id.dongjiemoney));
        assertEquals("会员号：", text(main, R.id.tv_vip_code));
        assertEquals("4", text(main, R.id.tv_card_number));
        assertEquals("新会员注册即送红包，发货更省心", text(main, R.id.tv_name));

        backend.setBalance(memberNo, "12.50");
        setPayPassword();
        assertTrue(post("BindTMSVIP.ashx", "vip", "800101", "uid", uid).startsWith("0000"));
        refreshUntil(main, "12.50");
        assertEquals("认证4/4", text(main, R.id.tv_all));
        assertEquals("会员号：800101", text(main, R.id.tv_vip_code));
        // An HTML reply in place of data makes refresh show the failure toast.
        answer(HTML);
        tap(main, R.id.refresh);
        waitForToast("获取信息失败");
    }

    @Test
    public void moneyTabSendsAnUncheckedMemberToRealNameChecking() {
        // loginToMain skips the real-name step, so the money tab sends the member to Setting with
        // num 1 and Realname on top, switches the main screen to the setting tab, and stores no
        // rbnum.
        MainActivity main = loginToMain("13900000002", PASS);
        Setting setting = follow(main, Setting.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MainSetting);
        assertTrue(main.findViewById(R.id.main_setting_image).isSelected());
        assertFalse(main.findViewById(R.id.main_money_image).isSelected());
        assertEquals(1, setting.getIntent().getIntExtra("num", 0));
        assertTrue(setting.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Realname);
        assertEquals("", SharedPreferencesUtils.getStringValue("rbnum"));
    }

    @Test
    public void rulesBarAndAdvertTitleOpenWebPages() {
        // Both pages open in MoneySystemActivity; only the loaded URL tells them apart.
        MainActivity main = member("13900000003");
        tap(main, R.id.rl_tixi);
        MoneySystemActivity rules = follow(main, MoneySystemActivity.class);
        assertEquals("http://www.app.example/html/rule.html",
                shadowOf((WebView) find(rules, R.id.webview)).getLastLoadedUrl());
        tap(rules, R.id.back);
        assertTrue(rules.isFinishing());

        tap(main, R.id.tv_name);
        MoneySystemActivity advert = follow(main, MoneySystemActivity.class);
        assertEquals("http://203.0.113.10:8090/html/advert.html",
                shadowOf((WebView) find(advert, R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void rechargeWithAChosenCardAndTheSmsCodeGrowsTheBalance() {
        MainActivity main = member("13900000004", ICBC, ICBC_TEL, CCB, CCB_TEL);
        MoneyActivity m = open(main, R.id.chongzhi, "1");
        // The first bound card is chosen by default and is labelled with its bank name and last
        // four digits.
        waitUntil(() -> "中国工商银行(6789)".equals(text(m, R.id.backname)));
        assertEquals("确认充值", text(m, R.id.btn_pay));

        tap(m, R.id.rl_bank);
        waitUntil(() -> ((ListView) find(m, R.id.listview)).getCount() == 2);
        ListView lv = find(m, R.id.listview);
        assertEquals("中国建设银行", rowText(lv, 1, R.id.backname));
        assertEquals("手机号0012", rowText(lv, 1, R.id.phone));
        // performItemClick needs a row view, so a fresh one from the adapter is passed.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        waitUntil(() -> "中国建设银行(1357)".equals(text(m, R.id.backname)));

        // An amount of exactly 2 is refused, so the minimum must be exceeded rather than just met.
        type(m, R.id.et_money, "2");
        tap(m, R.id.btn_pay);
        waitForToast("请输入超过2元的金额");
        type(m, R.id.et_money, "10");
        tap(m, R.id.btn_pay);
        waitUntil(() -> top(m) instanceof PayValid);
        // The SMS code goes only to the chosen card's phone; none was sent to the first card's
        // phone.
        assertNull(backend.latestCode(ICBC_TEL));
        type(m, R.id.et_valid, backend.latestCode(CCB_TEL));
        tap(m, R.id.complete);
        ok(waitForDialog("充值成功"));
        assertTrue(m.isFinishing());
        // Recharge raises the balance and leaves the prepayment at 0.00.
        refreshUntil(main, "10.00");
        assertEquals("预收款￥0.00", text(main, R.id.dongjiemoney));
    }

    @Test
    public void payFillsThePrepaymentAndAWrongCodeFails() throws Exception {
        MainActivity main = member("13900000005", ICBC, ICBC_TEL);
        MoneyActivity m = open(main, R.id.zhifu, "2");
        waitUntil(() -> "中国工商银行(6789)".equals(text(m, R.id.backname)));
        assertEquals("支付", text(m, R.id.title));
        // A lone dot is refused with the same toast as an amount that is too small.
        type(m, R.id.et_money, ".");
        tap(m, R.id.btn_pay);
        waitForToast("请输入超过2元的金额");
        type(m, R.id.et_money, "5");
        tap(m, R.id.btn_pay);
        waitUntil(() -> top(m) instanceof PayValid);
        // A wrong code shows the failure dialog and keeps the screen open for another try.
        type(m, R.id.et_valid, "000000");
        tap(m, R.id.complete);
        ok(waitForDialog("充值失败"));
        assertFalse(m.isFinishing());

        type(m, R.id.et_valid, backend.latestCode(ICBC_TEL));
        // A non-HTTP reply gives the network toast; once loading ends, the backend is restored and
        // the same code then succeeds.
        answer(BROKEN);
        tap(m, R.id.complete);
        waitForToast("网络连接失败");
        waitUntilLoaded(m);
        answer(null);
        tap(m, R.id.complete);
        ok(waitForDialog("充值成功"));
        tap(main, R.id.refresh);
        // Pay moves the 5 into the prepayment shown in dongjiemoney, and the balance stays at
        // 0.00.
        waitUntil(() -> "预收款￥5.00".equals(text(main, R.id.dongjiemoney)));
        assertEquals("0.00", text(main, R.id.money));

        MoneyActivity again = open(main, R.id.zhifu, "2");
        waitUntil(() -> "中国工商银行(6789)".equals(text(again, R.id.backname)));
        // Unbinding the card on the backend after the screen has loaded it makes the next pay fail
        // with a toast.
        rb("state", "Pmember_UnBindCard", "member_no", memberNo, "bind_id", bindId);
        type(again, R.id.et_money, "5");
        tap(again, R.id.btn_pay);
        waitForToast("支付失败");
        waitUntilLoaded(again);
    }

    @Test
    public void moneyButtonsWithoutABoundCardAskToBindOne() {
        // With no bound card, confirming the dialog leads to Setting with num 2 and BankList on
        // top.
        MainActivity main = member("13900000006");
        tap(main, R.id.chongzhi);
        ok(waitForDialog("请绑定银行卡后操作"));
        Setting setting = follow(main, Setting.class);
        assertEquals(2, setting.getIntent().getIntExtra("num", 0));
        assertTrue(setting.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BankList);
    }

    @Test
    public void withdrawLowersTheBalanceOrShowsTheRefusal() throws Exception {
        MainActivity main = member("13900000007", ICBC, ICBC_TEL);
        backend.setBalance(memberNo, "50");
        setPayPassword();
        MoneyActivity m = open(main, R.id.tixian, "3");
        waitUntil(() -> "中国工商银行(6789)".equals(text(m, R.id.backname)));
        type(m, R.id.et_money, "20");
        type(m, R.id.et_pwd, "654321");
        tap(m, R.id.btn_withdraw);
        // A wrong pay password shows a dialog and keeps the screen open.
        ok(waitForDialog("支付密码错误"));
        assertFalse(m.isFinishing());

        type(m, R.id.et_pwd, PAY);
        tap(m, R.id.btn_withdraw);
        ok(waitForDialog("提现成功"));
        assertTrue(m.isFinishing());
        // 50 minus the 20 withdrawn leaves 30.00.
        refreshUntil(main, "30.00");
    }

    @Test
    public void transferMovesMoneyToAnotherMember() throws Exception {
        // The payee must exist and be real-name checked; payeeNo is kept to read its balance at
        // the end.
        String payeeNo = backend.realname(backend.addMember("13900000019", PASS), "李四", "230102199001015678");
        MainActivity main = member("13900000008", ICBC, ICBC_TEL);
        backend.setBalance(memberNo, "50");
        setPayPassword();
        MoneyActivity m = open(main, R.id.zhuanzhang, "5");
        // A seven-digit phone fails the format check with a toast, while a well-formed number with
        // no member behind it gets the not-found dialog.
        type(m, R.id.et_phone, "1390000");
        type(m, R.id.et_money, "15");
        type(m, R.id.et_pwd, PAY);
        tap(m, R.id.btn_zhuanzhang);
        waitForToast("手机号格式不正确");
        type(m, R.id.et_phone, "13900000018");
        tap(m, R.id.btn_zhuanzhang);
        ok(waitForDialog("收款人不存在"));

        type(m, R.id.et_phone, "13900000019");
        tap(m, R.id.btn_zhuanzhang);
        ok(waitForDialog("转账成功"));
        assertTrue(m.isFinishing());
        refreshUntil(main, "35.00");
        // The second field of the balance reply is 15.00, the amount received, while the payer was
        // left with 50 - 15 = 35.00.
        assertEquals("0000:15.00:0.00", rb("state", "Pmember_QryBalance", "member_no", payeeNo));
    }

    @Test
    public void statementShowsRechargeWithdrawAndTransferNewestFirstTenAtATime() throws Exception {
        backend.addMember("13900000029", PASS);
        MainActivity main = member("13900000009", ICBC, ICBC_TEL);
        setPayPassword();
        // Recharges 20 through the card portal: the first call returns a merchant order number,
        // which the confirm call needs along with the SMS code.
        Matcher order = Pattern.compile("\"merchant_order_no\":\"(\\w+)\"").matcher(rb("state", "Pmember_BindCard_Portal",
                "member_no", memberNo, "business_type", "3", "total_fee", "20", "bind_id", bindId));
        assertTrue(order.find());
        assertEquals("0000:支付成功", rb("state", "Pmember_BindCard_Portal_comfirm", "member_no", memberNo,
                "merchant_order_no", order.group(1), "phone_vcode", backend.latestCode(ICBC_TEL)));
        // Ten withdrawals of 1 and a transfer of 2 make 12 records, and the balance goes 20, then
        // 10, then 8.
        for (int i = 0; i < 10; i++) {
            rb("state", "Pmember_Withdraw", "member_no", memberNo, "bind_id", bindId, "total_fee", "1", "password", PAY);
        }
        rb("state", "Pmember_Transfer", "member_no", memberNo, "to_mobile", "13900000029", "total_fee", "2", "password", PAY);

        MoneyActivity m = open(main, R.id.mingxi, "4");
        ListView lv = find(m, R.id.money_list);
        // The first page holds 10 rows, newest first: the transfer at row 0 with 8.00 after it,
        // and the oldest withdrawal on that page at row 9 with 18.00.
        waitUntil(() -> lv.getCount() == 10);
        assertEquals("转账给13900000029", rowText(lv, 0, R.id.shuoming));
        assertEquals("-2.00", rowText(lv, 0, R.id.money));
        assertEquals("8.00", rowText(lv, 0, R.id.is_uccess));
        assertTrue(rowText(lv, 0, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("提现", rowText(lv, 9, R.id.shuoming));
        assertEquals("18.00", rowText(lv, 9, R.id.is_uccess));

        scrollToEnd(lv);
        // Loading more adds the last 2 records, the first withdrawal and then the recharge at row
        // 11.
        waitUntil(() -> lv.getCount() == 12);
        assertEquals("充值", rowText(lv, 11, R.id.shuoming));
        assertEquals("20.00", rowText(lv, 11, R.id.money));
        XRefreshView refresh = find(m, R.id.refresh);
        // A further scroll finds nothing more: loadComplete turns true and the count stays 12.
        scrollToEnd(lv);
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(refresh, "loadComplete"));
        assertEquals(12, lv.getCount());

        // The private listener is called directly, standing in for a pull-to-refresh gesture.
        XRefreshView.XRefreshViewListener pull = ReflectionHelpers.getField(refresh, "listener");
        answer(BROKEN);
        pull.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the failed refresh, the list view must still agree with its adapter's count.
        assertEquals(lv.getAdapter().getCount(), lv.getCount());
        answer(HTML);
        pull.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // An HTML reply on refresh shows the failure toast.
        waitForToast("获取信息失败");
    }
}
