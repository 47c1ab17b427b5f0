/*
 * Hosts the app's five-tab bottom bar, putting one fragment into the content container for each
 * tab and tinting the matching icon and label. On creation it checks a remote update endpoint,
 * asks for storage permission, initialises JPush, registers a broadcast receiver, binds the push
 * alias once, and then shows the first tab. The shared pair `number` tells replaceImage which tab
 * to highlight (index 0) and whether to reset every tab first (index 1 equal to 0). `fragment`
 * records the page on screen so back handling can defer to MainFahuo. An accepted update downloads
 * an APK, checks its package name and signatures against the installed app, and then opens the
 * system installer.
 */
package com.syletia.jhbfh.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.reflect.TypeToken;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.UpdDownloadBean;
import com.syletia.jhbfh.fragment.MainDiscounts;
import com.syletia.jhbfh.fragment.MainFahuo;
import com.syletia.jhbfh.fragment.MainMoney;
import com.syletia.jhbfh.fragment.MainOrder;
import com.syletia.jhbfh.fragment.MainSetting;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.Utils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import okhttp3.Call;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout rl_money;
    private RelativeLayout rl_fahuo;
    private RelativeLayout rl_order;
    private RelativeLayout rl_message;
    private RelativeLayout rl_setting;
    private MainMoney mainMoney;
    private MainFahuo mainFahuo;
    private MainOrder mainOrder;
    private MainDiscounts mainDiscounts;
    private MainSetting mainSetting;
    private Fragment fragment;

    private ImageView main_money_image;
    private ImageView main_auto_image;
    private ImageView main_form_image;
    private ImageView main_discount_image;
    private ImageView main_setting_image;

    /**
     * Holds the integer parsed from the "result" extra in onActivityResult.
     */
    int showPageNum = 0;

    /**
     * Counts consecutive taps on the settings tab and goes back to 0 when any other tab is chosen;
     * setFragment(5) builds a fresh MainSetting(0) only while this is 0, so a second tap reuses
     * the settings page already in `fragment`.
     */
    private int setting = 0;
    /**
     * Index 0 is the tab to highlight (1 to 5); index 1 equal to 0 makes replaceImage clear all
     * tabs before highlighting. findView overwrites the {0,1} set in onCreate with {1,0} before
     * its first use.
     */
    private int[] number = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the bar views must be found before findView attaches listeners, and
        // registerMessageReceiver runs init() so JPush is initialised before isAlias sets the
        // alias.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rl_money = findViewById(R.id.rl_money);
        rl_fahuo = findViewById(R.id.rl_fahuo);
        rl_order = findViewById(R.id.rl_order);
        rl_message = findViewById(R.id.rl_message);
        rl_setting = findViewById(R.id.rl_setting);
        number[0] = 0;
        number[1] = 1;
        getUpdDownload();
        requestPermissionsIfNeeded();
        registerMessageReceiver();
        isAlias();
        findView();
    }

    /**
     * MainSetting is not built here; setFragment and the goToSetting methods create it when needed
     * with the mode they require.
     */
    private void findView() {
        rl_money.setOnClickListener(this);
        rl_fahuo.setOnClickListener(this);
        rl_order.setOnClickListener(this);
        rl_message.setOnClickListener(this);
        rl_setting.setOnClickListener(this);
        rl_money.setSelected(true);
        mainMoney = new MainMoney();
        mainFahuo = new MainFahuo();
        mainOrder = new MainOrder();
        mainDiscounts = new MainDiscounts();
        main_money_image = findViewById(R.id.main_money_image);
        main_auto_image = findViewById(R.id.main_auto_image);
        main_form_image = findViewById(R.id.main_form_image);
        main_discount_image = findViewById(R.id.main_discount_image);
        main_setting_image = findViewById(R.id.main_setting_image);
        number[0] = 1;
        number[1] = 0;
        replaceImage(number);
        // The first page is committed directly and `fragment` is not assigned, so it stays null
        // until the first tab change; until then, back goes straight to the exit dialog.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mainMoney).commit();
    }
    public static boolean isForeground = false;

    public static final String MESSAGE_RECEIVED_ACTION = "com.syletia.jhbfh.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    private MessageReceiver mMessageReceiver;
    /**
     * The receiver is registered at runtime with system-high priority for the custom action only,
     * and onDestroy unregisters it, so the two calls must stay paired.
     */
    public void registerMessageReceiver() {
        init();
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the custom action is handled. Extras are appended unless they are exactly the
            // empty string, so a null extras value is still appended as "null".
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + message + "\n");
                if (!"".equals(extras)){
                    showMsg.append("extras : " + extras + "\n");
                }
            }
        }
    }
    /**
     * Binds the stored "mem_id" as the push alias only while the "Alias" flag is false.
     * mAliasCallback sets the flag to true on code 0, so later launches skip the call.
     */
    private void isAlias() {
        if (!SharedPreferencesUtils.getBooleanValue("Alias")) {
            String phone = SharedPreferencesUtils.getStringValue("mem_id");
            JPushInterface.setAliasAndTags(this, phone, null, mAliasCallback);
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them under request code 1, which
     * case 1 of onRequestPermissionsResult handles.
     */
    private void requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= 23) { //如果 API level 是大于等于 23(Android 6.0) 时
            List<String> jurisdictionList = new ArrayList<String>();//存放权限
            //一个或多个权限
            String[] jurisdiction = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            //遍历权限
            for (int i = 0; i < jurisdiction.length; i++) {
                //判断是否被授权
                int isJurisdiction = ContextCompat.checkSelfPermission(this, jurisdiction[i]);
                if (isJurisdiction != PackageManager.PERMISSION_GRANTED) {//未被授权
                    jurisdictionList.add(jurisdiction[i]);
                }
            }
            /**
             * 如果权限列表不空 则执行下面请求权限的方法 弹出一个默认指定权限的诶面
             */
            if (!jurisdictionList.isEmpty()) {
                String[] permission = jurisdictionList.toArray(new String[jurisdictionList.size()]);
                ActivityCompat.requestPermissions(this, permission, 1);
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and only a toast is
                // shown.
                if (grantResults.length > 0) {
                    for (int result : grantResults
                    ) {
                        // The dialog's OK button runs the request again, so the prompt repeats
                        // until every permission is granted. The return stops the loop after the
                        // first denial so only one dialog appears.
                        if (result != PackageManager.PERMISSION_GRANTED) {//被拒绝权限则弹出对话框提示请求用户(这里其实就在跟用户说，没得同意不能拉)
                            new AlertDialog.Builder(this)
                                    .setMessage("请允许所有权限")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestPermissionsIfNeeded();//再次请求权限
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(this, "发生未知错误", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                // Only the first entry of grantResults is checked for code 2.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请同意该权限", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "已获得该权限", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Each tab sets number to {tab, 0}, repaints the bar and swaps the fragment. For settings,
     * setting is increased after setFragment, so the first tap still sees 0 and builds a new page.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_money:
                number[0] = 1;
                number[1] = 0;
                replaceImage(number);
                setFragment(1);
                setting = 0;
                break;
            case R.id.rl_fahuo:
                number[0] = 2;
                number[1] = 0;
                replaceImage(number);
                setFragment(2);
                setting = 0;
                break;
            case R.id.rl_order:
                number[0] = 3;
                number[1] = 0;
                replaceImage(number);
                setFragment(3);
                setting = 0;
                break;
            case R.id.rl_message:
                number[0] = 4;
                number[1] = 0;
                replaceImage(number);
                setFragment(4);
                setting = 0;
                break;
            case R.id.rl_setting:
                number[0] = 5;
                number[1] = 0;
                replaceImage(number);
                setFragment(5);
                setting++;
                break;
        }
    }

    /**
     * The labels are looked up on every call, while the icons come from fields set in findView, so
     * findView must run first. Example {3,0}: all five labels turn gray and all icons are
     * deselected, then the form label takes the logo color and its icon is selected. A value
     * outside 1 to 5 leaves everything gray.
     */
    private void replaceImage(int[] number) {
        TextView main_money_text = findViewById(R.id.main_money_text);
        TextView main_auto_text = findViewById(R.id.main_auto_text);
        TextView main_form_text = findViewById(R.id.main_form_text);
        TextView main_discount_text = findViewById(R.id.main_discount_text);
        TextView main_setting_text = findViewById(R.id.main_setting_text);
        if (number[1] == 0) {
            main_money_text.setTextColor(getResources().getColor(R.color.main_gray));
            main_auto_text.setTextColor(getResources().getColor(R.color.main_gray));
            main_form_text.setTextColor(getResources().getColor(R.color.main_gray));
            main_discount_text.setTextColor(getResources().getColor(R.color.main_gray));
            main_setting_text.setTextColor(getResources().getColor(R.color.main_gray));
            main_money_image.setSelected(false);
            main_auto_image.setSelected(false);
            main_form_image.setSelected(false);
            main_discount_image.setSelected(false);
            main_setting_image.setSelected(false);
        }
        if (number[0] == 1) {
            main_money_text.setTextColor(getResources().getColor(R.color.logo_color));
            main_money_image.setSelected(true);
        }
        if (number[0] == 2) {
            main_auto_text.setTextColor(getResources().getColor(R.color.logo_color));
            main_auto_image.setSelected(true);
        }
        if (number[0] == 3) {
            main_form_text.setTextColor(getResources().getColor(R.color.logo_color));
            main_form_image.setSelected(true);
        }
        if (number[0] == 4) {
            main_discount_text.setTextColor(getResources().getColor(R.color.logo_color));
            main_discount_image.setSelected(true);
        }
        if (number[0] == 5) {
            main_setting_text.setTextColor(getResources().getColor(R.color.logo_color));
            main_setting_image.setSelected(true);
        }
    }

    /**
     * Maps tab numbers 1 to 5 to the cached fragments. For 5 with setting above 0, `fragment`
     * keeps its previous value and that same instance is committed again. The null check covers
     * the case where no branch has assigned `fragment` yet.
     */
    private void setFragment(int num) {
        switch (num) {
            case 1:
                fragment = mainMoney;
                break;
            case 2:
                fragment = mainFahuo;
                break;
            case 3:
                fragment = mainOrder;
                break;
            case 4:
                fragment = mainDiscounts;
                break;
            case 5:
                if (setting == 0) {
                    mainSetting = new MainSetting(0);
                    fragment = mainSetting;
                }
                break;
        }
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    /**
     * Posts a Gson-serialised InternetBean with the "getupdate" action and the project name as a
     * JSON string body. Only the first element of the returned list is used.
     */
    private void getUpdDownload() {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("proName", "android_rbjhbfh");
        InternetBean bean = new InternetBean("getupdate", map);
        OkHttpUtils.postString().url("http://203.0.113.10:8080/app/WebAppController/json.html")
                .mediaType(ServerConstant.JSON)
                .content(App.getGson().toJson(bean)).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onResponse(final String response, int id) {
                        // CRLF pairs are removed from the body before it is parsed as a list of
                        // UpdDownloadBean.
                        final String s = response.replace("\r\n", "");
                        Type groupTypeToken = new TypeToken<ArrayList<UpdDownloadBean>>() {
                        }.getType();
                        final ArrayList<UpdDownloadBean> updDownloadBean = App.getGson().fromJson(s, groupTypeToken);
                        int v;
                        try {
                            // A null list from Gson on an empty body fails with a
                            // NullPointerException here, which the RuntimeException catch also
                            // absorbs.
                            v = Integer.parseInt(updDownloadBean.get(0).installVersion);
                        } catch (RuntimeException e) {   //空列表或版本号不是数字，不提示升级
                            e.printStackTrace();
                            return;
                        }
                        int currentVersion = Utils.getCurrentVersion(MainActivity.this);      //获得当前版本号
                        // Example: server version "12" and installed version 10 show the prompt. A
                        // current version of -1 from Utils.getCurrentVersion never prompts.
                        if ((v > currentVersion) && (currentVersion != -1)) {
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("升级提示")
                                    .setMessage(updDownloadBean.get(0).description)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // showDialog must create the progress dialog before
                                            // the download starts, because inProgress only shows
                                            // it when `dialog` is non-null.
                                            showDialog();
                                            getDownloadFile(updDownloadBean);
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
                    }
                });
    }

    /**
     * Saves the first element's downloadUrl to "test.apk" in an "rbjhb" folder on external
     * storage. This depends on the WRITE_EXTERNAL_STORAGE permission requested in onCreate.
     */
    private void getDownloadFile(ArrayList<UpdDownloadBean> updDownloadBean) {
        String fileDo = updDownloadBean.get(0).downloadUrl;
        OkHttpUtils.get()
                .url(fileDo)
                .build()
                .execute(new FileCallBack(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rbjhb", "test.apk") {   //保存文件存放路径
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // show() is called on every progress callback, and changeDialog converts
                        // the 0..1 fraction into percent.
                        if (dialog != null) {
                            dialog.show();
                            changeDialog(progress);                                                     //升级进度
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.toString();
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        Toast.makeText(MainActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        // A file that fails the package and signature check is deleted and never
                        // handed to the installer.
                        if (!isSignedAsThisApp(response)) {
                            response.delete();
                            return;
                        }
                        Intent intent = new Intent();
                        if (Build.VERSION.SDK_INT >= 24) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri contentUri = FileProvider.getUriForFile(MainActivity.this, "com.syletia.jhbfh.fileProvider",response);
                            intent.setDataAndType(contentUri,"application/vnd.android.package-archive");
                        }else {
                            intent.setDataAndType(Uri.fromFile(response), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        startActivity(intent);
                    }
                });
    }

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or declares a
     * different package name. Otherwise Arrays.equals compares the archive's signatures with the
     * installed app's, element by element and in order. A missing installed package also gives
     * false.
     */
    private boolean isSignedAsThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Created only when the user accepts an update, so it stays null otherwise and the download
     * callbacks check it first.
     */
    private ProgressDialog dialog;

    private void showDialog() {
        dialog = new ProgressDialog(MainActivity.this);
        dialog.setProgress(1000);
        dialog.setTitle("升级进度");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
    }

    /**
     * Example: progress 0.456 gives (int) 45.6 = 45. Only a fraction that reaches exactly 1.0
     * yields 100 and closes the dialog.
     */
    private void changeDialog(float progress) {
        int p = (int) (progress * 100);
        if (dialog != null) {
            dialog.setProgress(p);
        }
        if ((int) (progress * 100) == 100) {
            dialog.cancel();
        }

    }

    /**
     * Must run before isAlias calls setAliasAndTags; onCreate keeps this order by calling
     * registerMessageReceiver first.
     */
    private void init() {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);
    }

    /**
     * Code 0 stores "Alias" as true and 6002 stores it as false. Any other code leaves the stored
     * flag unchanged, so the next launch tries the alias again unless it was already set.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 0:
                    SharedPreferencesUtils.putBooleanValue("Alias", true);
                    break;
                case 6002:
                    SharedPreferencesUtils.putBooleanValue("Alias", false);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The "push" extra defaults to -1 and is not cleared here, so while it is present the same
        // tab is selected again on every resume. Values 3 and 4 open the order and discounts tabs;
        // any other value changes nothing.
        int goPush = getIntent().getIntExtra("push", -1);
        if (goPush == 3) {
            number[0] = 3;
            number[1] = 0;
            replaceImage(number);
            setFragment(3);
        }
        if (goPush == 4) {
            number[0] = 4;
            number[1] = 0;
            replaceImage(number);
            setFragment(4);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result closes this activity. Otherwise the "result" extra must be a numeric
        // string, or Integer.parseInt throws NumberFormatException.
        if (data == null) {
            finish();
        } else {
            String result = data.getExtras().getString("result");
            if ("4".equals(result)) {
                showPageNum = Integer.parseInt(result);
            }else {
                showPageNum = Integer.parseInt(result);
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Keys other than back fall through to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // While the shipping page is on screen it may consume back itself, for example to step
        // back inside its own view, and then no exit dialog appears.
        if (fragment == mainFahuo) {
            boolean isBack = mainFahuo.onBack();
            if (isBack) {
                return true;
            }
        }
        new AlertDialog.Builder(this)
                .setMessage("是否退出程序")
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming finishes the activity and ends the whole process with
                        // System.exit(0).
                        finish();
                        System.exit(0);
                        dialog.cancel();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        // Returning true consumes the back key, so the activity is never closed by the default
        // back behaviour.
        return true;
    }

    /**
     * Opens settings in mode 1 with commitAllowingStateLoss, so it can run after state is saved
     * without an IllegalStateException. It leaves `fragment` and `setting` as they were.
     */
    public void ChangeSetting() {
        number[0] = 5;
        number[1] = 0;
        replaceImage(number);
        mainSetting = new MainSetting(1);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mainSetting).commitAllowingStateLoss();
    }

    /**
     * Behaves the same as tapping the settings tab, including the setting counter.
     */
    public void goToSetting() {
        number[0] = 5;
        number[1] = 0;
        replaceImage(number);
        setFragment(5);
        setting++;
    }

    /**
     * Opens settings in mode 2 and records it in `fragment`. Increasing setting here means a later
     * settings tap reuses this page instead of building MainSetting(0).
     */
    public void goToSettingBank() {
        number[0] = 5;
        number[1] = 0;
        replaceImage(number);
        setting++;
        mainSetting = new MainSetting(2);
        fragment = mainSetting;
        getSupportFragmentManager().beginTransaction().replace(R.id.content, mainSetting).commit();
    }
}
