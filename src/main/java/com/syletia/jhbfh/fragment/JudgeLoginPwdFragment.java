/*
 * Confirms the user's login password before changing gesture-password protection. The typed
 * password, trimmed, is compared with the one Login saved under pass in shared preferences. If the
 * gesture flag is on, a correct password turns it off and a non-cancelable dialog then closes the
 * activity. If the flag is off, the keyboard is hidden and this fragment is replaced by
 * JudgeGesturePwdFragment.
 */
package com.syletia.jhbfh.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

public class JudgeLoginPwdFragment extends BaseFragment {
    private EditText et_pass;
    private Button btn_ok;
    private LinearLayout back;

    public static JudgeLoginPwdFragment newInstance(){
        return new JudgeLoginPwdFragment();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_judge_login_pwd, container, false);
        initView(view);
        return view;
    }

    @Override
    protected void lazyLoad() {

    }

    private void initView(View view) {
        back = (LinearLayout) view.findViewById(R.id.back);
        et_pass = (EditText) view.findViewById(R.id.et_pass);
        btn_ok = (Button) view.findViewById(R.id.btn_ok);

        //将EditText的内容显示出来
        et_pass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the whole hosting activity rather than popping the fragment.
                getActivity().finish();
            }
        });

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is reported as missing and a wrong value as 密码错误; only a match
                // reaches the gesture branch.
                if(check()){
                    if(isPwd()) {
                        if (SharedPreferencesUtils.getBooleanValue("gesture")) {
                            SharedPreferencesUtils.putBooleanValue("gesture", false);
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                    .setMessage("手势密码关闭成功")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            getActivity().finish();
                                        }
                                    }).show();
                            // Non-cancelable, so the only way out is the button, which finishes
                            // the activity after the flag has already been cleared.
                            alertDialog.setCancelable(false);
                        } else {
                            // The keyboard is hidden before the fragment swap so it does not stay
                            // open over the next screen.
                            hintKbTwo();
                            pop();
                            start(JudgeGesturePwdFragment.newInstance());
                        }
                    }else{
                        Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private boolean check() {
        String pwd = et_pass.getText().toString().trim();
        return !"".equals(pwd);
    }

    private boolean isPwd(){
        String pwd = et_pass.getText().toString().trim();
        // Checks against the password Login stored under pass after the last successful sign-in;
        // only the typed side is trimmed here.
        return pwd.equals(SharedPreferencesUtils.getStringValue("pass"));
    }

    /**
     * 隐藏键盘
     */
    private void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides only when the input method is active and some view has focus with a window token;
        // otherwise nothing happens.
        if(imm.isActive()&&getActivity().getCurrentFocus()!=null){
            if (getActivity().getCurrentFocus().getWindowToken()!=null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
