package com.syletia.jhbfh;

import android.app.Activity;
import android.content.Intent;

import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;

import org.junit.Test;

/**
 * The README's start command: launches the launcher under Robolectric against the stand-in and
 * prints the screen; with -Dstart.phone and -Dstart.pass it logs that member in and prints the main screen.
 */
public class Start extends JobTest {

    @Test
    public void start() throws Exception {
        Register register = launch(Register.class, new Intent());
        print("login screen", register);
        String phone = System.getProperty("start.phone");
        if (phone == null) {
            return;
        }
        backend.addMember(phone, System.getProperty("start.pass"));
        type(register, R.id.et_tel, phone);
        type(register, R.id.et_pass, System.getProperty("start.pass"));
        tap(register, R.id.login);
        MainActivity main = follow(register, MainActivity.class);
        for (int i = 0; i < 20; i++) {
            waitUntil(() -> true);
            Thread.sleep(100);
        }
        print("main screen", main);
    }

    private static void print(String title, Activity activity) {
        StringBuilder sb = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), sb);
        System.out.println("=== " + title + " (" + activity.getClass().getSimpleName() + ") ===\n" + sb);
    }
}
