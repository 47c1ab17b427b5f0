/*
 * Shows a web page through the parent class's web view, sets its own title after the parent has
 * built the view, and handles back by popping this fragment instead of finishing the activity.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syletia.jhbfh.R;

/**
 * 物流公司信息：与MoneySystemFragment相同的网页，返回时回到订单明细
 */
public class LogisticsInfoFragment extends MoneySystemFragment {

    /**
     * Stores the url under the same "url" argument key that the parent's onCreate reads, so the
     * page loads with no further setup.
     */
    public static LogisticsInfoFragment newInstance(String url) {
        LogisticsInfoFragment fragment = new LogisticsInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_name)).setText("物流公司信息");
        return view;
    }

    @Override
    protected void onBack() {
        pop();
    }
}
