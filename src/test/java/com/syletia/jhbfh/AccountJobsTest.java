package com.syletia.jhbfh;

import android.content.Intent;

import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.fragment.Login;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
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
        String uid = backend.addMember("13800000001", "abc123");
        Register register = login("13800000001", "abc124");
        waitForToast("登录失败");

        register = login("13800000001", "abc123");
        final Register r = register;
        waitUntil(() -> shadowOf(r).peekNextStartedActivity() != null);
        follow(register, MainActivity.class);
        assertEquals(uid, com.syletia.jhbfh.utils.SharedPreferencesUtils.getStringValue("uid"));
    }
}
