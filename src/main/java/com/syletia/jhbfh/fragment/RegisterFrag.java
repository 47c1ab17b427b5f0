/*
 * First registration step: it collects a phone number and agreement to the terms, then opens
 * RegisterCode. The phone number's last six characters are passed as the initial password, which
 * RegisterCode later replaces with the typed one. Ticking the checkbox recolours the terms link,
 * and tapping the link opens YHXY.
 */
package com.syletia.jhbfh.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.utils.ValidUtils;

@SuppressLint("ValidFragment")
public class RegisterFrag extends BaseFragment {
    private EditText et_tel;
    private TextView register;
    private CheckBox check;
    private TextView info;
    private LinearLayout back;
    public static RegisterFrag newInstance(){
        return new RegisterFrag();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_register,container,false);
        back=view.findViewById(R.id.back);
        et_tel=view.findViewById(R.id.et_tel);
        register=view.findViewById(R.id.register);
        check=view.findViewById(R.id.check);
        info=view.findViewById(R.id.info);
        initView();
        return view;
    }

    private void initView() {
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(check()){
                    String tel=et_tel.getText().toString().trim();
                    // Relies on check() having passed. For example, 12345678901 gives the initial
                    // password "678901".
                    String pass=tel.substring(tel.length()-6,tel.length()).trim();
                    start(RegisterCode.newInstance(tel,pass));
                }

            }
        });
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches keep the register text white; only the terms link colour depends
                // on the checkbox.
                if(check.isChecked()){
                    register.setTextColor(getResources().getColor(R.color.white));
                    info.setTextColor(getResources().getColor(R.color.logo_color));
                }else{
                    register.setTextColor(getResources().getColor(R.color.white));
                    info.setTextColor(getResources().getColor(R.color.DividerColor));
                }
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start(YHXY.newInstance());
            }
        });
    }

    @Override
    protected void lazyLoad() {

    }
    /**
     * Checks run in order: empty number, then ValidUtils.ISPHONE, then the checkbox. Only the
     * first failing check shows its toast.
     */
    private boolean check(){
        boolean flag=true;
        String tel=et_tel.getText().toString().trim();
        if("".equals(tel)){
            Toast.makeText(getActivity(),"您没有填写电话号",Toast.LENGTH_LONG).show();
            flag=false;
        }else{
            if(!ValidUtils.ISPHONE(tel)){
                Toast.makeText(getActivity(),"电话号不正确",Toast.LENGTH_LONG).show();
                flag=false;
            }else{
                if(!check.isChecked()){
                    Toast.makeText(getActivity(),"您没有同意相关条款",Toast.LENGTH_LONG).show();
                    flag=false;
                }
            }
        }
        return flag;
    }
}
