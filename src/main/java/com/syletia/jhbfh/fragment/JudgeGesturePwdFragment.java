/*
 * Lets the user set a gesture password by tapping dots on a three-by-three grid, in two rounds.
 * Each dot's click listener marks the dot and appends its 1-based number to the shared pattern
 * buffer, so the pattern is the tap order written as digits: taps on dots 1, 5, 9 and 6 give
 * "1596". The OK button reads the buffer and clears it. It then keeps the pattern as the first
 * round, rejects it, or, when it matches the first round, saves it under "gesturePwd", sets the
 * "gesture" flag and finishes the activity. Reset clears only the current drawing and keeps any
 * first round.
 */
package com.syletia.jhbfh.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

/**
 * 设置手势密码：依次点选九宫格的点，绘制两次
 */
public class JudgeGesturePwdFragment extends BaseFragment {
    /**
     * View ids in grid order: index i holds the dot numbered i + 1, so this order fixes which
     * digit each dot adds to a pattern.
     */
    private static final int[] DOTS = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4, R.id.dot_5,
            R.id.dot_6, R.id.dot_7, R.id.dot_8, R.id.dot_9};
    private TextView[] dots = new TextView[9];
    private TextView tv_hint;
    private Button btn_ok;
    private Button btn_reset;
    /**
     * Digits of the current drawing, shared by the dot listeners, the OK button and clear().
     */
    private StringBuilder pattern = new StringBuilder();
    /**
     * Pattern from the first round; null means the next OK press starts a new setup.
     */
    private String firstPattern;

    public static JudgeGesturePwdFragment newInstance() {
        return new JudgeGesturePwdFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_judge_gesture_pwd, container, false);
        tv_hint = (TextView) view.findViewById(R.id.tv_hint);
        btn_ok = (Button) view.findViewById(R.id.btn_ok);
        btn_reset = (Button) view.findViewById(R.id.btn_reset);
        for (int i = 0; i < 9; i++) {
            final int num = i + 1;
            dots[i] = (TextView) view.findViewById(DOTS[i]);
            dots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A dot already in the pattern is ignored, so each digit appears at most once
                    // and a pattern is at most nine digits long.
                    if (!v.isSelected()) {
                        v.setSelected(true);
                        v.setBackgroundResource(R.color.logo_color);
                        pattern.append(num);
                    }
                }
            });
        }
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = pattern.toString();
                // Clearing before the checks means every OK press leaves an empty grid for the
                // next drawing, whatever the outcome.
                clear();
                if (firstPattern == null) {
                    // A short first drawing such as "123" is rejected and the screen stays in the
                    // first round.
                    if (str.length() < 4) {
                        Toast.makeText(getActivity(), "至少连接4个点", Toast.LENGTH_LONG).show();
                    } else {
                        firstPattern = str;
                        tv_hint.setText("请再次绘制手势密码");
                    }
                } else if (!firstPattern.equals(str)) {
                    // A mismatch also discards the first round, so the user must draw twice again.
                    firstPattern = null;
                    tv_hint.setText("请绘制手势密码");
                    Toast.makeText(getActivity(), "两次绘制不一致", Toast.LENGTH_LONG).show();
                } else {
                    SharedPreferencesUtils.putStringValue("gesturePwd", str);
                    SharedPreferencesUtils.putBooleanValue("gesture", true);
                    Toast.makeText(getActivity(), "手势密码设置成功", Toast.LENGTH_LONG).show();
                    getActivity().finish();
                }
            }
        });
        return view;
    }

    /**
     * 清除本次绘制
     */
    private void clear() {
        // Resets every dot to unselected so that the listeners accept all dots again.
        pattern.setLength(0);
        for (TextView dot : dots) {
            dot.setSelected(false);
            dot.setBackgroundResource(R.color.DividerColor);
        }
    }

    @Override
    protected void lazyLoad() {

    }
}
