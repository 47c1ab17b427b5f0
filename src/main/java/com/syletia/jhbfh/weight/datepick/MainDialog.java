/*
 * Builds a dialog from a layout, sizes it against the screen size, and shows it at once in the
 * constructor. show and cancel then act on that same dialog.
 */
package com.syletia.jhbfh.weight.datepick;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syletia.jhbfh.R;

public class MainDialog {

    private AlertDialog alertDialog;
    public MainDialog(Activity aty,boolean isCancelable) throws Exception {

        // Integer division runs before the multiplication: a width of 1080 gives 1080/9*4 = 480,
        // and a height of 1920 gives 1920/16*5 = 600.
        int QR_WIDTH = aty.getWindowManager().getDefaultDisplay().getWidth()/9*4;
        int QR_HEIGHT = aty.getWindowManager().getDefaultDisplay().getHeight()/16*5;
        View view  = LayoutInflater.from(aty).inflate(R.layout.main_load_dialog, null);

        LinearLayout ll_code = (LinearLayout) view.findViewById(R.id.ll_code);
        ll_code.setLayoutParams(new LinearLayout.LayoutParams(QR_WIDTH,QR_HEIGHT));

        TextView margintext = (TextView) view.findViewById(R.id.margintext);
        ViewGroup.LayoutParams lpms = margintext.getLayoutParams();
        lpms.width=QR_WIDTH;
        // The text row is a sixth of the box height, so a height of 600 gives 100.
        lpms.height=QR_HEIGHT/6;
        margintext.setLayoutParams(lpms);

        AlertDialog.Builder dialog = new AlertDialog.Builder(aty);
        dialog.setView(view);
        alertDialog  = dialog.create();
        alertDialog.setCancelable(isCancelable);//返回键是否可关闭弹框
        alertDialog.show();

        // The window size is set after show(), at the box size plus 70 px of width and 20 px of
        // height.
        WindowManager.LayoutParams  lp = alertDialog.getWindow().getAttributes();
        lp.width  = QR_WIDTH+70;
        lp.height = QR_HEIGHT+20;
        alertDialog.getWindow().setAttributes(lp);
    }

    /**
     * Shows the dialog built in the constructor again, after a cancel.
     */
    public void show(){
        alertDialog.show();
    }
    public void cancel(){
        alertDialog.cancel();
    }

}
