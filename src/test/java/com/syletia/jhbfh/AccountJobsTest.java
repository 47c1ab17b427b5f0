/*
 * Robolectric tests of the account screens launched from Register: login, automatic login,
 * registration with an SMS code, the user agreement, password reset, the customer service call and
 * the TianlongLogin path. Each test drives the UI through inherited helpers such as launch, tap
 * and type, and checks the backend object's members, codes and inbox. Toasts, dialogs and started
 * activities are read from Robolectric shadows. The private helpers at the end bundle navigation
 * that several tests repeat.
 */
package com.syletia.jhbfh;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.fragment.ForgetPwdPop;
import com.syletia.jhbfh.fragment.Login;
import com.syletia.jhbfh.fragment.RegisterCode;
import com.syletia.jhbfh.fragment.RegisterFrag;
import com.syletia.jhbfh.fragment.TianlongLogin;
import com.syletia.jhbfh.fragment.TianlongRealnameBindbankFragment;
import com.syletia.jhbfh.fragment.YHXY;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends JobTest {

    @Test
    public void startShowsTheLoginScreen() {
        Register register = launch(Register.class, new Intent());
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.content) instanceof Login);
        find(register, R.id.et_tel);
        find(register, R.id.et_pass);
        find(register, R.id.register);
        find(register, R.id.tv_tianlong_login);
        find(register, R.id.problem);
    }

    @Test
    public void loginOpensTheMainScreenAndWrongPasswordFails() {
        // The wrong password differs from the stored one only in its last character, so the
        // failure comes from the password, not the phone.
        String uid = backend.addMember("13800000001", "abc123");
        Register register = login("13800000001", "abc124");
        waitForToast("登录失败");

        // The same member then logs in correctly, and the uid saved in preferences must be the one
        // addMember returned.
        follow(login("13800000001", "abc123"), MainActivity.class);
        assertEquals(uid, SharedPreferencesUtils.getStringValue("uid"));
    }

    @Test
    public void loginErrorsAreToastedBeforeAnyRequest() {
        // Each row holds a phone, a password and the expected toast: an empty phone, an empty
        // password, a five-character password, and a ten-digit phone starting with 2.
        String[][] cases = {{"", "abc123", "您没有填写电话号"}, {"13800000001", "", "您没有填写密码"},
                {"13800000001", "abc12", "密码最少六位数"}, {"2380000000", "abc123", "电话号不正确"}};
        for (String[] c : cases) {
            Register register = login(c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // None of these inputs may start an activity.
            assertNull(shadowOf(register).getNextStartedActivity());
        }
    }

    @Test
    public void nextStartLogsInByItself() {
        backend.addMember("13800000001", "abc123");
        started(login("13800000001", "abc123"), MainActivity.class);
        // A second launch of Register must reach MainActivity without any typing, using only what
        // the first login left in preferences.
        Register again = launch(Register.class, new Intent());
        started(again, MainActivity.class);
        assertEquals("13800000001", SharedPreferencesUtils.getStringValue("mem_id"));
    }

    @Test
    public void registerSendsAnSmsCodeAndLogsIn() {
        Register register = openRegisterCode("13800000002");
        String code = backend.latestCode("13800000002");
        // The code must appear in the first message in that phone's inbox.
        assertTrue(backend.inbox("13800000002").get(0).contains(code));
        type(register, R.id.et_code, code);
        type(register, R.id.et_pass_code, "pass12");
        tap(register, R.id.register);
        started(register, MainActivity.class);
        assertEquals("13800000002", SharedPreferencesUtils.getStringValue("mem_id"));
        assertEquals("pass12", SharedPreferencesUtils.getStringValue("pass"));
        // Registration leaves the phone, the password and the noLogin flag in preferences.
        assertTrue(SharedPreferencesUtils.getBooleanValue("noLogin"));
    }

    @Test
    public void registerNeedsAPhoneAndTheTickedTerms() {
        Register register = launch(Register.class, new Intent());
        // The first tap opens RegisterFrag, as the agreement test also shows; the second submits
        // the empty form.
        tap(register, R.id.register);
        tap(register, R.id.register);
        assertEquals("您没有填写电话号", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_tel, "13800000002");
        // Tapping the check box here is followed by the not-agreed toast, so the box starts ticked
        // and this tap unticks it.
        tap(register, R.id.check);
        tap(register, R.id.register);
        assertEquals("您没有同意相关条款", ShadowToast.getTextOfLatestToast());
        assertTrue(top(register) instanceof RegisterFrag);
        // A form rejected by validation must not send any SMS to the phone.
        assertTrue(backend.inbox("13800000002").isEmpty());
    }

    @Test
    public void registeringATakenPhoneIsRefused() {
        backend.addMember("13800000003", "abc123");
        Register register = openRegisterCode("13800000003");
        type(register, R.id.et_code, backend.latestCode("13800000003"));
        type(register, R.id.et_pass_code, "pass12");
        tap(register, R.id.register);
        // Even with a valid code, a phone already added through addMember is refused and no
        // activity starts.
        waitForToast("已经注册过，请直接登录!");
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void userAgreementOpensFromTheRegisterScreen() {
        Register register = launch(Register.class, new Intent());
        tap(register, R.id.register);
        tap(register, R.id.info);
        assertTrue(top(register) instanceof YHXY);
        // The agreement text shown must equal the yhxy_text string resource.
        assertEquals(register.getString(R.string.yhxy_text), ((TextView) find(register, R.id.tv_text)).getText().toString());
        tap(register, R.id.back);
        assertTrue(top(register) instanceof RegisterFrag);
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() throws Exception {
        backend.addMember("13800000004", "abc123");
        Register register = launch(Register.class, new Intent());
        // First round: menu item 0 opens the reset form, a code is requested, and the form is left
        // at once with back.
        problemItem(register, 0);
        type(register, R.id.et_tel, "13800000004");
        find(register, R.id.tv_code).performClick();
        tap(register, R.id.back);
        // The code request finishes after the form is left; the sleep and the looper idle let any
        // late reply run on the main thread before the form is reopened.
        waitUntil(() -> backend.inbox("13800000004").size() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        problemItem(register, 0);
        assertTrue(top(register) instanceof ForgetPwdPop);
        type(register, R.id.et_tel, "13800000004");
        tap(register, R.id.tv_code);
        waitForToast("验证码正在发送请注意查收!");
        // An invented code with matching passwords must give the wrong-code toast.
        type(register, R.id.et_code, "000000");
        type(register, R.id.et_pass, "new456");
        type(register, R.id.et_again_pass, "new456");
        tap(register, R.id.register);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_code, backend.latestCode("13800000004"));
        type(register, R.id.et_pass, "new456");
        // This time the code is correct but the two passwords differ.
        type(register, R.id.et_again_pass, "new457");
        tap(register, R.id.register);
        assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_again_pass, "new456");
        // A correct code entered with a different phone is rejected, so the code counts only for
        // the phone it was sent to.
        type(register, R.id.et_tel, "13800000005");
        tap(register, R.id.register);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_tel, "13800000004");
        tap(register, R.id.register);
        // Confirming the success dialog must leave Register finishing.
        ok(waitForDialog("修改密码成功"));
        assertTrue(register.isFinishing());

        // The old password must now fail and the new one must log in.
        login("13800000004", "abc123");
        waitForToast("登录失败");
        started(login("13800000004", "new456"), MainActivity.class);
    }

    @Test
    public void customerServiceIsCalledOrThePermissionAsked() {
        Register register = launch(Register.class, new Intent());
        // With CALL_PHONE granted, item 1 starts an ACTION_CALL intent at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        problemItem(register, 1);
        Intent call = shadowOf(register).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4000000000", call.getData().toString());

        // With the permission denied, the same item requests it instead, using request code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        problemItem(register, 1);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(register).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(register).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertEquals(1, asked.requestCode);
    }

    @Test
    public void tmsCardRegistersThroughRongBaoThenCountsAsRegistered() throws Exception {
        Register left = tmsLogin("800101");
        waitUntil(() -> top(left) instanceof TianlongRealnameBindbankFragment);
        // Collects any uncaught exception from another thread while the screen is left during the
        // code request; the previous default handler is restored after a one-second wait.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // The back tap is passed as the action to run while the btn_code request is in progress.
        leaveDuringRequest(left, R.id.btn_code, () -> tap(left, R.id.back));
        Thread.sleep(1000);
        Thread.setDefaultUncaughtExceptionHandler(was);
        assertNull(crash[0]);

        Register register = tmsLogin("800101");
        waitUntil(() -> top(register) instanceof TianlongRealnameBindbankFragment);
        // The bind form must arrive pre-filled, with name and card masked and the phone shown in
        // full.
        assertEquals("王建*", text(register, R.id.et_name));
        assertEquals("622****6789", text(register, R.id.et_card));
        assertEquals("13904510001", text(register, R.id.et_tel));
        type(register, R.id.et_identity_card, "230102198003154214");
        type(register, R.id.et_code, "123456");
        tap(register, R.id.complete);
        // A code typed before any code was requested is rejected in a dialog.
        ok(waitForDialog("验证码不正确"));

        tap(register, R.id.btn_code);
        waitUntil(() -> backend.latestCode("13904510001") != null);
        type(register, R.id.et_code, backend.latestCode("13904510001"));
        tap(register, R.id.complete);
        started(register, MainActivity.class);
        assertEquals("13904510001", SharedPreferencesUtils.getStringValue("mem_id"));
        // The stored password must equal the last six characters of the identity number typed
        // above.
        assertEquals("154214", SharedPreferencesUtils.getStringValue("pass"));

        // Clearing preferences removes the automatic-login data, so a third card login must show
        // the already-registered dialog and stay on Login.
        SharedPreferencesUtils.clearAll();
        Register again = tmsLogin("800101");
        ok(waitForDialog("已注册过"));
        assertTrue(top(again) instanceof Login);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void unknownTmsCardDoesNothing() throws Exception {
        // An empty member number must give a toast; an unknown number is then submitted.
        Register register = tmsLogin("");
        assertEquals("会员号没有输入", ShadowToast.getTextOfLatestToast());
        type(register, R.id.et_name, "999999");
        tap(register, R.id.complete);
        // Reads the private static client of OkHttpUtils by reflection, so the test can wait until
        // no call is running before checking that nothing happened.
        final OkHttpClient client = (OkHttpClient) field(OkHttpUtils.class, "client");
        waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(register) instanceof TianlongLogin);
        // After the unknown number there must be no dialog and no started activity, and
        // TianlongLogin must still be on top.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    private static void started(final Activity from, Class<?> cls) {
        // Waits until any activity has been started, then requires it to be of the given class.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the registration form, submits the phone, and waits until the backend holds a code for
     * it.
     */
    private static Register openRegisterCode(final String phone) {
        Register register = launch(Register.class, new Intent());
        tap(register, R.id.register);
        type(register, R.id.et_tel, phone);
        tap(register, R.id.register);
        assertTrue(top(register) instanceof RegisterCode);
        waitUntil(() -> backend.latestCode(phone) != null);
        return register;
    }

    /**
     * Opens the problem dialog and clicks the row at the given index through its ListView, then
     * idles the main looper so the click's effects run.
     */
    private static void problemItem(Register register, int item) {
        tap(register, R.id.problem);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens TianlongLogin from the login screen, types the member number and submits it.
     */
    private static Register tmsLogin(String vip) {
        Register register = launch(Register.class, new Intent());
        tap(register, R.id.tv_tianlong_login);
        assertTrue(top(register) instanceof TianlongLogin);
        type(register, R.id.et_name, vip);
        tap(register, R.id.complete);
        return register;
    }

    private static Object field(Class<?> cls, String name) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field, so cls must declare name as static.
        return f.get(null);
    }
}
