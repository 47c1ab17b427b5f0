/*
 * Shows the user agreement from a fixed layout. Its only behaviour is the back button, which pops
 * this fragment from the fragment stack rather than finishing the activity.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syletia.jhbfh.R;

/**
 * 用户协议
 */
public class YHXY extends BaseFragment {

    public static YHXY newInstance() {
        return new YHXY();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yhxy, container, false);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        return view;
    }

    @Override
    protected void lazyLoad() {

    }
}
