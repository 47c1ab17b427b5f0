/*
 * Unbind-card page: it takes a bind id through its arguments, asks for confirmation in a dialog,
 * then posts an unbind form with the stored member number to the RongBao endpoint. The reply, in
 * code:message form, is shown as a toast, and a "0000" code pops back to the previous page.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

/**
 * 解绑银行卡
 */
public class DeleteBank extends BaseFragment {
    private Button btn_unbind;
    private String bindId;

    /**
     * The id travels in the arguments bundle, so it survives re-creation of the fragment.
     */
    public static DeleteBank newInstance(String bindId) {
        DeleteBank fragment = new DeleteBank();
        Bundle bundle = new Bundle();
        bundle.putString("bindId", bindId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_deletebank, container, false);
        // Read in onCreateView, so it is set before any click can reach unBind.
        bindId = getArguments().getString("bindId");
        btn_unbind = (Button) view.findViewById(R.id.btn_unbind);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        btn_unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("确定解绑该银行卡?")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is closed before the request starts.
                                dialog.cancel();
                                unBind();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
        return view;
    }

    private void unBind() {
        // Captured before the request, so the same host's loading view is shown and later hidden.
        final Activity activity = getActivity();
        isShow(activity, true);
        RequestBody body = new FormEncodingBuilder()
                .add("state", "Pmember_UnBindCard")
                .add("member_no", SharedPreferencesUtils.getStringValue("rbnum"))
                .add("bind_id", bindId)
                .build();
        postRongBao(body, new RongBaoCallback() {
            @Override
            public void onReply(String json) {
                isShow(activity, false);
                // A null reply from a network failure, or one without a colon, is ignored once the
                // loading view is hidden.
                if (json == null || !json.contains(":"))
                    return;
                String[] result = json.split(":");
                // The message part is shown for success and failure alike, e.g. "0000:x" toasts
                // "x" and then pops.
                Toast.makeText(activity, result[1], Toast.LENGTH_LONG).show();
                if ("0000".equals(result[0])) {
                    // Popping back to BankList makes it visible again, and its onSupportVisible
                    // fetches the card list afresh.
                    pop();
                }
            }
        });
    }

    @Override
    protected void lazyLoad() {

    }
}
