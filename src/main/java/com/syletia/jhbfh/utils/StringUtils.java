/*
 * Appends text to a TextView as one clickable span that calls a listener.
 */
package com.syletia.jhbfh.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class StringUtils {

    public interface SpannableClickListener {
        void onSpannableClick();
    }

    /** 把文字作为可点击的部分追加到tv */
    public static TextView getSpannableTv(String text, TextView tv, final SpannableClickListener listener) {
        // Null text becomes an empty span, which is still set but has nothing to click.
        SpannableString span = new SpannableString(text == null ? "" : text);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onSpannableClick();
            }
        }, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.append(span);
        // Without LinkMovementMethod, the TextView does not pass taps on to the ClickableSpan.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        return tv;
    }
}
