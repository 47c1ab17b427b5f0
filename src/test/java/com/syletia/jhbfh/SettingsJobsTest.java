/*
 * Exercises the settings tab's nine-row list and the Setting screens that its rows open.
 * settingsTab has to run first: it adds a member to backend, logs in, waits until the member
 * status is stored in shared preferences, and keeps the MainActivity in main for every row helper.
 * The first three rows show the real-name, bank-card and pay-password states, which refresh
 * reloads. Each test opens a row, types into fields and waits for a toast or dialog, using
 * backend.latestCode for the SMS code that the app asked to send. BindBank and the pay-password
 * screen are reached both from their rows and from the real-name and card-binding flows.
 */
package com.syletia.jhbfh;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syletia.jhbfh.activity.BindBank;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.fragment.JudgeGesturePwdFragment;
import com.syletia.jhbfh.fragment.Login;
import com.syletia.jhbfh.fragment.SetPayPass;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab and the Setting screens it opens by num. */
public class SettingsJobsTest extends JobTest {
    /**
     * CERT is the 18-character ID number that passes; the tests show that 17 characters, or a
     * trailing "A", are refused.
     */
    private static final String PHONE = "13800000011", PASS = "abc123", CERT = "230102199001011234";
    /**
     * Set by settingsTab; rows, row, tapRow, open and refresh all read it.
     */
    private MainActivity main;

    /** Logs a member in and opens the settings tab; with realname, the member is checked in the stand-in first. */
    private String settingsTab(boolean realname) {
        String uid = backend.addMember(PHONE, PASS);
        // The returned number is null without realname;
        // bankListShowsTheCardsAndUnbindsThroughDeleteBank hands it to backend.bindCard.
        String no = realname ? backend.realname(uid, "张三", CERT) : null;
        main = loginToMain(PHONE, PASS);
        // A non-empty ismemberstatus means the member-status reply has been stored, and idling
        // runs what that reply posted.
        waitUntil(() -> SharedPreferencesUtils.getStringValue("ismemberstatus").length() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        if (!realname) {
            rows(); // the app has switched to settings and opened real-name checking itself
        }
        tap(main, R.id.rl_setting);
        rows();
        return no;
    }

    private ListView rows() {
        final ListView lv = find(main, R.id.listview);
        // The list always has nine rows: 0 real name, 1 bank cards, 2 pay password, 3 forgotten
        // pay password, 4 TMS member card, 5 basic information, 6 gesture switch, 7 login
        // password, 8 switch user.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 9);
        return lv;
    }

    private View row(int i) {
        ListView lv = rows();
        return lv.getAdapter().getView(i, null, lv);
    }

    private List<String> states() {
        String[] s = new String[3];
        // The first three rows hold the real-name, bank-card and pay-password states, in that
        // order.
        for (int i = 0; i < 3; i++) {
            s[i] = ((TextView) row(i).findViewById(R.id.text)).getText().toString();
        }
        return Arrays.asList(s);
    }

    private void tapRow(int i) {
        // Each call removes one queued intent, so the loop empties the queue; the next intent
        // read, by follow or by assertNull, then comes only from this click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop what was started before
        }
        rows().performItemClick(row(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Setting open(int i) {
        tapRow(i);
        return follow(main, Setting.class);
    }

    private void refresh() {
        tap(main, R.id.refresh);
        rows();
    }

    private static void press(String dialogText, int which) {
        Dialog d = waitForDialog(dialogText);
        ((AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toastAfter(Activity a, int id, String toast) {
        // Clearing the recorded toasts keeps an earlier toast with the same text from satisfying
        // the wait.
        ShadowToast.reset();
        tap(a, id);
        waitForToast(toast);
    }

    private static ListView list(Activity a, final int count) {
        final ListView lv = find(a, R.id.listview);
        // Like rows, this waits for an exact count, so a list that has not yet reloaded is not
        // returned.
        waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
        return lv;
    }

    /** The page of the BindBank pager that holds the view with that id. */
    private static View page(Activity a, int id) {
        View v = find(a, id);
        // The loop climbs until the view is a direct child of the ViewPager; BindBank's two pages
        // each have a complete button, and this picks the one on the same page as the given field,
        // which must lie inside a ViewPager.
        while (!(v.getParent() instanceof ViewPager)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Real-name checking through Realname, up to the BindBank activity that it offers. */
    private BindBank realnameToBindBank() {
        Setting s = open(0);
        type(s, R.id.et_name, "张三");
        type(s, R.id.et_identity_card, CERT);
        toastAfter(s, R.id.btn_code, "短信发送成功");
        type(s, R.id.et_code, backend.latestCode(PHONE));
        tap(s, R.id.complete);
        // Confirming the success dialog starts BindBank with the name, ID number and phone already
        // filled in.
        press("已通过实名认证", DialogInterface.BUTTON_POSITIVE);
        final BindBank bb = follow(s, BindBank.class);
        waitUntil(() -> "张三".equals(text(bb, R.id.et_name)));
        return bb;
    }

    @Test
    public void settingsListShowsEachStateFromRongBao() {
        settingsTab(false);
        // Nothing has been done yet, so all three states read unbound.
        assertEquals(Arrays.asList("未绑定", "未绑定", "未绑定"), states());
        // Real-name checking and a card are set up in backend outside the app, and refresh then
        // shows the first two states as bound.
        String no = backend.realname(SharedPreferencesUtils.getStringValue("uid"), "张三", CERT);
        backend.bindCard(no, "6222021234567890", PHONE);
        refresh();
        assertEquals(Arrays.asList("已绑定", "已绑定", "未绑定"), states());

        // refresh tapped on a new settings tab before its first reply has come
        tap(main, R.id.rl_money);
        find(main, R.id.rl_setting).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        refresh();
        assertEquals(Arrays.asList("已绑定", "已绑定", "未绑定"), states());
    }

    @Test
    public void realnameNeedsSmsCodeAndGoodIdThenOffersToBindACard() throws Exception {
        settingsTab(false);
        Setting left = open(0);
        type(left, R.id.et_identity_card, CERT);
        // The screen is left while the SMS request is running, and its fragment is removed as when
        // a finished screen is destroyed; the loading view must still end up hidden.
        leaveDuringRequest(left, R.id.btn_code, () -> {
            tap(left, R.id.back);
            left.getSupportFragmentManager().beginTransaction().remove(top(left)).commitNow(); // as when the finished screen is destroyed
        });
        waitUntil(() -> left.findViewById(R.id.loading_view).getVisibility() == View.GONE);

        Setting s = open(0);
        type(s, R.id.et_name, "张三");
        // With 17 characters, the SMS step is refused before any code is sent, which the null from
        // latestCode confirms.
        type(s, R.id.et_identity_card, "23010219900101123");
        toastAfter(s, R.id.btn_code, "身份证号不正确");
        assertNull(backend.latestCode(PHONE));
        // With an 18-character number ending in "A", the code is sent, but completing the check
        // still refuses the number.
        type(s, R.id.et_identity_card, "23010219900101123A");
        toastAfter(s, R.id.btn_code, "短信发送成功");
        type(s, R.id.et_code, backend.latestCode(PHONE));
        toastAfter(s, R.id.complete, "身份证号不正确");

        BindBank bb = realnameToBindBank();
        assertEquals(CERT, text(bb, R.id.et_identity_card));
        assertEquals(PHONE, text(bb, R.id.et_tel));
        // After real-name checking, the first state reads bound.
        refresh();
        assertEquals("已绑定", states().get(0));
    }

    @Test
    public void bindingACardOnEitherPageAsksForAPayPasswordOnlyWhenNoneIsSet() {
        settingsTab(false);
        BindBank bb = realnameToBindBank();
        type(bb, R.id.et_card2, "6217001234567890");
        type(bb, R.id.et_card_four, "123");
        type(bb, R.id.et_card_m, "1230");
        type(bb, R.id.et_tel2, "13900000019");
        toastAfter(bb, R.id.btn_code2, "短信发送成功");
        // A wrong code is refused with a dialog, and the loading view is hidden again afterwards.
        type(bb, R.id.et_code2, "000000");
        page(bb, R.id.et_card2).findViewById(R.id.complete).performClick();
        press("验证码不正确", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, bb.findViewById(R.id.loading_view).getVisibility());
        type(bb, R.id.et_code2, backend.latestCode("13900000019"));
        page(bb, R.id.et_card2).findViewById(R.id.complete).performClick();
        press("已绑定银行卡", DialogInterface.BUTTON_POSITIVE);
        // Because no pay password has been set yet, binding the first card leads straight to
        // SetPayPass.
        press("请设置支付密码", DialogInterface.BUTTON_POSITIVE);
        final Setting pay = follow(bb, Setting.class);
        assertTrue(pay.getSupportFragmentManager().findFragmentById(R.id.content) instanceof SetPayPass);
        type(pay, R.id.et_pass, "123456");
        type(pay, R.id.et_pass2, "123456");
        toastAfter(pay, R.id.btn_ok, "设置成功");

        // With one card bound and a pay password set, the second card is added from the bank list;
        // it finishes without starting another screen, and the list then holds two cards.
        Setting banks = open(1);
        list(banks, 1);
        tap(banks, R.id.add);
        final BindBank bb2 = follow(banks, BindBank.class);
        waitUntil(() -> "张三".equals(text(bb2, R.id.et_name)));
        type(bb2, R.id.et_card, "6222021234567890");
        toastAfter(bb2, R.id.btn_code, "短信发送成功");
        type(bb2, R.id.et_code, backend.latestCode(PHONE));
        page(bb2, R.id.et_card).findViewById(R.id.complete).performClick();
        press("已绑定银行卡", DialogInterface.BUTTON_POSITIVE);
        waitUntil(bb2::isFinishing);
        assertNull(shadowOf(bb2).getNextStartedActivity());
        assertEquals("中国工商银行", rowText(list(open(1), 2), 1, R.id.backname));
    }

    @Test
    public void bankListShowsTheCardsAndUnbindsThroughDeleteBank() {
        String no = settingsTab(true);
        backend.bindCard(no, "6222021234567890", PHONE);
        backend.bindCard(no, "6217001234567891", "13800000099");
        Setting s = open(1);
        ListView lv = list(s, 2);
        assertEquals("中国工商银行", rowText(lv, 0, R.id.backname));
        // Each card row shows the bank, the card's last four digits and its phone's last four
        // digits.
        assertEquals("7890", rowText(lv, 0, R.id.backnum));
        assertEquals("手机号0099", rowText(lv, 1, R.id.phone));
        // Selecting row 0 and unbinding it leaves only the second card in the list.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        tap(s, R.id.btn_unbind);
        press("确定解绑该银行卡", DialogInterface.BUTTON_POSITIVE);
        waitForToast("解绑成功");
        assertEquals("中国建设银行", rowText(list(s, 1), 0, R.id.backname));
    }

    @Test
    public void setPayPasswordRefusesEntriesThatDiffer() {
        settingsTab(true);
        Setting s = open(2);
        type(s, R.id.et_pass, "12345");
        type(s, R.id.et_pass2, "12345");
        // Five digits are refused before the two entries are compared; with six digits each, a
        // difference is refused next.
        toastAfter(s, R.id.btn_ok, "支付密码为6位数字");
        type(s, R.id.et_pass, "123456");
        type(s, R.id.et_pass2, "123457");
        toastAfter(s, R.id.btn_ok, "两次输入的密码不一致");
        type(s, R.id.et_pass2, "123456");
        toastAfter(s, R.id.btn_ok, "设置成功");
        assertTrue(s.isFinishing());
        refresh();
        assertEquals("已绑定", states().get(2));
        // Once a pay password is set, tapping its row starts no screen.
        tapRow(2);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void forgottenPayPasswordIsResetWithTheSmsCode() {
        settingsTab(true);
        Setting s = open(3);
        toastAfter(s, R.id.btn_code, "短信发送成功");
        type(s, R.id.et_code, "000000");
        type(s, R.id.et_pass, "246810");
        type(s, R.id.et_pass2, "246810");
        toastAfter(s, R.id.btn_ok, "验证码不正确");
        // A wrong SMS code keeps the screen open, so the code can be corrected and the reset tried
        // again.
        assertFalse(s.isFinishing());
        type(s, R.id.et_code, backend.latestCode(PHONE));
        toastAfter(s, R.id.btn_ok, "修改成功");
        assertTrue(s.isFinishing());
        refresh();
        assertEquals("已绑定", states().get(2));
    }

    @Test
    public void tmsMemberCardIsLinkedWithTheCodeSentToTheCardsPhone() {
        settingsTab(true);
        Setting s = open(4);
        list(s, 0);
        tap(s, R.id.add);
        type(s, R.id.et_name, "800101");
        tap(s, R.id.btn_code);
        // The code goes to the phone stored for the member card, shown masked in the dialog, so
        // latestCode is read for that number rather than PHONE.
        waitForDialog("139****0001");
        waitForToast("验证码正在发送请注意查收!");
        type(s, R.id.et_code, "000000");
        toastAfter(s, R.id.complete, "验证码不正确");
        type(s, R.id.et_code, backend.latestCode("13904510001"));
        // The right code with a different card number is refused, so the code is tied to the card
        // it was sent for.
        type(s, R.id.et_name, "800102");
        toastAfter(s, R.id.complete, "验证码不正确");
        type(s, R.id.et_name, "800101");
        toastAfter(s, R.id.complete, "绑定成功");

        ListView lv = list(open(4), 1);
        // The linked card's row shows the cardholder's name, the card's last four digits and the
        // member-card number.
        assertEquals("王建国", rowText(lv, 0, R.id.backname));
        assertEquals("6789", rowText(lv, 0, R.id.backnum));
        assertEquals("会员卡800101", rowText(lv, 0, R.id.phone));
    }

    @Test
    public void basicInformationLoadsAndSavesButRefusesAnEmptyField() {
        settingsTab(true);
        final Setting s = open(5);
        // Before anything is saved, the shop name and the shop phone both show the login phone.
        waitUntil(() -> PHONE.equals(text(s, R.id.shop_name)));
        assertEquals(PHONE, text(s, R.id.shop_tel));
        // The address is still empty, so saving is refused.
        toastAfter(s, R.id.btn_changeUser, "商户地址为空");
        type(s, R.id.shop_name, "顺发商行");
        type(s, R.id.shop_address, "中山路1号");
        type(s, R.id.shop_city, "哈尔滨");
        tap(s, R.id.btn_changeUser);
        press("修改用户成功", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(s.isFinishing());

        final Setting again = open(5);
        waitUntil(() -> "顺发商行".equals(text(again, R.id.shop_name)));
        assertEquals("中山路1号", text(again, R.id.shop_address));
        assertEquals("哈尔滨", text(again, R.id.shop_city));

        // the user leaves before the save's reply: it is saved all the same
        org.robolectric.android.controller.ActivityController<Setting> c =
                org.robolectric.Robolectric.buildActivity(Setting.class, new Intent().putExtra("num", 6)).setup();
        waitUntil(() -> "顺发商行".equals(text(c.get(), R.id.shop_name)));
        type(c.get(), R.id.shop_name, "顺发商店");
        find(c.get(), R.id.btn_changeUser).performClick();
        c.pause().stop().destroy();
        final Setting later = open(5);
        waitUntil(() -> "顺发商店".equals(text(later, R.id.shop_name)));

        // a member that the server no longer knows: nothing is loaded, and a save is not taken
        backend.reset();
        Setting gone = open(5);
        waitForToast("获取信息失败");
        for (int id : new int[] {R.id.shop_name, R.id.shop_tel, R.id.shop_address, R.id.shop_city}) {
            type(gone, id, "哈尔滨");
        }
        toastAfter(gone, R.id.btn_changeUser, "修改用户失败");
    }

    @Test
    public void gesturePasswordSwitchGoesThroughTheLoginPassword() {
        settingsTab(true);
        SwitchCompat sw = row(6).findViewById(R.id.switch_compat);
        // Switching the gesture password on first asks for the login password, and a wrong one is
        // refused.
        assertFalse(sw.isChecked());
        sw.performClick();
        Setting s = follow(main, Setting.class);
        type(s, R.id.et_pass, "wrong1");
        toastAfter(s, R.id.btn_ok, "密码错误");
        type(s, R.id.et_pass, PASS);
        tap(s, R.id.btn_ok);
        assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.content) instanceof JudgeGesturePwdFragment);
        // Three dots are refused. After the second drawing (1-2-3-5) differs from the first
        // (1-2-3-6), the flow needs two matching drawings again before it succeeds.
        draw(s, R.id.dot_1, R.id.dot_2, R.id.dot_3);
        toastAfter(s, R.id.btn_ok, "至少连接4个点");
        draw(s, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_6);
        tap(s, R.id.btn_ok);
        assertEquals("请再次绘制手势密码", text(s, R.id.tv_hint));
        draw(s, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_5);
        toastAfter(s, R.id.btn_ok, "两次绘制不一致");
        draw(s, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_6);
        tap(s, R.id.btn_ok);
        draw(s, R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_6);
        toastAfter(s, R.id.btn_ok, "手势密码设置成功");
        assertTrue(s.isFinishing());
        assertTrue(SharedPreferencesUtils.getBooleanValue("gesture"));
        // The stored pattern is "1236", from dots 1, 2, 3 and 6 in drawing order.
        assertEquals("1236", SharedPreferencesUtils.getStringValue("gesturePwd"));

        sw = row(6).findViewById(R.id.switch_compat);
        assertTrue(sw.isChecked());
        // Switching it off needs the login password again and then clears the gesture flag.
        sw.performClick();
        s = follow(main, Setting.class);
        type(s, R.id.et_pass, PASS);
        tap(s, R.id.btn_ok);
        press("手势密码关闭成功", DialogInterface.BUTTON_POSITIVE);
        assertFalse(SharedPreferencesUtils.getBooleanValue("gesture"));
    }

    private static void draw(Activity a, int... dots) {
        // Dots are tapped in the given order, which is the order stored in the pattern.
        for (int d : dots) {
            tap(a, d);
        }
    }

    @Test
    public void loginPasswordIsResetFromSettings() {
        settingsTab(true);
        Setting s = open(7);
        assertEquals(PHONE, text(s, R.id.et_tel));
        // A wrong code is refused before the two passwords are compared; with the right code,
        // differing entries are refused.
        toastAfter(s, R.id.tv_code, "验证码正在发送请注意查收!");
        type(s, R.id.et_code, "000000");
        type(s, R.id.et_pass, "new123");
        type(s, R.id.et_again_pass, "new123");
        toastAfter(s, R.id.register, "验证码不正确");
        type(s, R.id.et_code, backend.latestCode(PHONE));
        type(s, R.id.et_pass, "new123");
        type(s, R.id.et_again_pass, "new124");
        toastAfter(s, R.id.register, "两次密码不一致");
        type(s, R.id.et_again_pass, "new123");
        tap(s, R.id.register);
        press("修改密码成功", DialogInterface.BUTTON_POSITIVE);

        // After the change, launching Register leads to MainActivity.
        follow(launch(Register.class, new Intent()), MainActivity.class);
    }

    @Test
    public void switchUserClearsTheLoginAndReturnsToTheLoginScreen() {
        settingsTab(true);
        tapRow(8);
        press("确定切换用户", DialogInterface.BUTTON_POSITIVE);
        // Switching users empties uid, clears noLogin, finishes the main screen and opens Register
        // with the Login fragment.
        assertEquals("", SharedPreferencesUtils.getStringValue("uid"));
        assertFalse(SharedPreferencesUtils.getBooleanValue("noLogin"));
        assertTrue(main.isFinishing());
        Register r = follow(main, Register.class);
        assertTrue(r.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Login);
    }
}
