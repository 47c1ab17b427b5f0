package com.syletia.jhbfh.fragment;

import android.content.Intent;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseFragment extends SupportFragment {

    protected abstract void lazyLoad();

    public void intent2Activity(Class<?> cls, boolean finishThis) {
        intent2ActivityWithValue(cls, new Intent(), finishThis);
    }

    public void intent2ActivityWithValue(Class<?> cls, Intent intent, boolean finishThis) {
        intent.setClass(getActivity(), cls);
        startActivity(intent);
        if (finishThis) {
            getActivity().finish();
        }
    }
}
