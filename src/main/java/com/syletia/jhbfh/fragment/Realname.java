/*
 * Real-name verification screen that either shows a known identity read-only or offers an entry
 * form with an SMS code. When newInstance passes a non-empty name, the form is locked. Otherwise
 * the user enters phone and ID number, sendMessage requests a code and starts a 120-second
 * countdown, and the complete button runs check and then realname. A successful realname saves the
 * returned member number and calls postDate, which registers the user on a second server and
 * offers the bank-card binding screen. The network methods treat the host as Setting so they can
 * toggle its loading indicator.
 */
package com.syletia.jhbfh.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.App;
import com.syletia.jhbfh.AppManager;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.BindBank;
import com.syletia.jhbfh.activity.MainActivity;
import com.syletia.jhbfh.activity.Register;
import com.syletia.jhbfh.activity.ServerConstant;
import com.syletia.jhbfh.activity.Setting;
import com.syletia.jhbfh.bean.InternetBean;
import com.syletia.jhbfh.bean.ResultState;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;
import com.syletia.jhbfh.utils.TimeCount;
import com.syletia.jhbfh.utils.ValidUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import okhttp3.Call;

/**
 * 实名认证
 */

public class Realname extends BaseFragment{
	private EditText et_name;
	private EditText et_tel;
	private EditText et_identity_card ;
	private EditText et_code ;
	private Button btn_code ;
	private TextView complete ;
	private RelativeLayout rl_code;
	/**
	 * Created on the first successful SMS send and reused to restart the countdown on later sends.
	 */
	private TimeCount timeCount;

	/**
	 * Logs the user out and switches account; it is hidden whenever a verified name is passed in.
	 */
	private Button tv_replace_user;

	/**
	 * Takes the name and ID number of an already verified user; an empty name makes onCreateView
	 * show the editable form instead.
	 */
	public static Realname newInstance(String name,String number){
		Realname rb = new Realname();
		Bundle bundle = new Bundle();
		bundle.putString("userName",name);
		bundle.putString("userCertNo", number);
		rb.setArguments(bundle);
		return  rb;
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_realname,container,false);
		tv_replace_user= (Button) view.findViewById(R.id.tv_replace_user);
		et_name = (EditText)view.findViewById(R.id.et_name);
		et_tel = (EditText)view.findViewById(R.id.et_tel);
		et_identity_card = (EditText)view.findViewById(R.id.et_identity_card);
		et_code = (EditText)view.findViewById(R.id.et_code);
		btn_code = (Button)view.findViewById(R.id.btn_code);
		complete = (TextView)view.findViewById(R.id.complete);
		rl_code = (RelativeLayout)view.findViewById(R.id.rl_code);
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//返回
				pop();
				getActivity().finish();
			}
		});
		//设置
		Bundle bundle = getArguments();
		et_name.setText(bundle.getString("userName"));
		et_identity_card.setText(bundle.getString("userCertNo"));
		// Only the name decides the mode. For example, a name with an empty ID number still gives
		// the locked view, with all three fields read-only and the code row and buttons hidden.
		if (et_name.getText().length() > 0) {
			et_name.setFocusable(false);
			et_tel.setFocusable(false);
			et_identity_card.setFocusable(false);
			complete.setVisibility(View.GONE);
			btn_code.setVisibility(View.GONE);
			rl_code.setVisibility(View.GONE);
			tv_replace_user.setVisibility(View.GONE);
		} else {
			et_name.setFocusable(true);
			et_tel.setFocusable(true);
			et_identity_card.setFocusable(true);
			complete.setVisibility(View.VISIBLE);
			btn_code.setVisibility(View.VISIBLE);
			rl_code.setVisibility(View.VISIBLE);
			tv_replace_user.setVisibility(View.VISIBLE);
		}

		initDate();

		return view;
	}

	private void initDate() {
		// The phone field is prefilled from the stored mem_id value.
		et_tel.setText(SharedPreferencesUtils.getStringValue("mem_id"));
		//发送验证码
		btn_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkMessage()) {
					// The button label also acts as state: while the countdown shows the remaining
					// seconds, taps are ignored, and only the initial send label or the resend
					// label set by onFinish sends a new code.
					String string = btn_code.getText().toString();
					if(string.equals("发送验证码")||string.equals("重新发送")) {
						sendMessage();
					}
				}
			}
		});

		//实名认证完成
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (check()) {
					realname();
				}
			}
		});

		tv_replace_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens registration, clears all stored preferences, and then closes MainActivity
				// if it is still open.
				intent2Activity(Register.class,true);
				SharedPreferencesUtils.clearAll();
				MainActivity main = (MainActivity) AppManager.getActivity(MainActivity.class);
				if (main != null) {
					AppManager.getAppManager().finishActivity(MainActivity.class);
				}
			}
		});
	}

	/**
	 * 检查信息是否能发送短信
	 */
	private boolean checkMessage() {
		//判断身份证号码和电话号码是否正确
		boolean check=false;
		String tel = et_tel.getText().toString().trim();
		String num = et_identity_card.getText().toString();
		if(!ValidUtils.ISPHONE(tel)){
			Toast.makeText(getActivity(),"电话号不正确",Toast.LENGTH_LONG).show();
		}  else if(!"".equals(num)&&num.length()==18){
			check=true;
		}else{
			Toast.makeText(getActivity(),"身份证号不正确",Toast.LENGTH_LONG).show();
		}
		return  check;
	}

	private boolean check() {
		boolean check=false;
		String tel = et_tel.getText().toString().trim();
		String num = et_identity_card.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		String code = et_code.getText().toString().trim();
		// The checks run in order and stop at the first failure, so each tap shows at most one
		// toast.
		if(!ValidUtils.ISPHONE(tel)){
			Toast.makeText(getActivity(),"电话号不正确",Toast.LENGTH_LONG).show();
		}else if(!ValidUtils.ISIDENTITYCODE(num)){
			Toast.makeText(getActivity(),"身份证号不正确",Toast.LENGTH_LONG).show();
		}else if("".equals(name)){
			Toast.makeText(getActivity(),"姓名没有填写",Toast.LENGTH_LONG).show();
		}else if("".equals(code)){
			Toast.makeText(getActivity(),"验证码没有填写",Toast.LENGTH_LONG).show();
		}else{
			check=true;
		}
		return   check;
	}

	/**
	 * 发送短信
	 */
	private void sendMessage() {
		// The cast ties this fragment to the Setting activity, whose loading indicator is toggled
		// around the request.
		final Setting setting = (Setting) getActivity();
		setting.isShow(true);
		String tel = et_tel.getText().toString().trim();
		String num = et_identity_card.getText().toString();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		// The code request carries the phone and ID number with an empty member_no.
		RequestBody body = new FormEncodingBuilder()
				.add("state","GetPhoneVCode")
				.add("vcode_channal","1")
				.add("Mobile", tel)
				.add("member_no","")
				.add("cert_no", num)
				.build();
		Request request = new Request.Builder()
				.addHeader("Accept", "application/json")
				.addHeader("Content-type", "application/json")
				.url("http://203.0.113.1:8888/RongBaoInterface.ashx")
				.post(body)
				.build();
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				setting.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setting.isShow(false);
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				String json = response.body().string();
				try {
						setting.isShow(false);
						if (!"".equals(json)) {
							if (json.contains(":")) {
								// A "0000" status starts the countdown. Any other status shows the
								// text after the first colon, so "X:msg" shows "msg". A reply
								// without a colon, or an empty one, is dropped without a message.
								String[] str = json.split(":");
								if (str[0].equals("0000")) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startCount();
											Toast.makeText(getActivity(),"短信发送成功",Toast.LENGTH_LONG).show();
										}
									});
								} else {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(getActivity(),json.substring(json.indexOf(":") + 1),Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
				} catch (Exception e) {
					;
				}
			}
		});
	}

	/**
	 * 实名认证
	 */
	private void realname(){
		final Setting setting = (Setting) getActivity();
		setting.isShow(true);
		String tel = et_tel.getText().toString().trim();
		String name = et_name.getText().toString().trim();
		String num = et_identity_card.getText().toString().trim();
		String code = et_code.getText().toString().trim();
		// The request uses GET, with the stored uid, the form values and fixed text for the four
		// location fields.
		String  url = "http://203.0.113.2:8090/RBCommon.ashx";
		OkHttpUtils.get()
				.url(url)
				.addParams("state", "040")
				.addParams("uid",SharedPreferencesUtils.getStringValue("uid"))
				.addParams("tel", tel)
				.addParams("name",name)
				.addParams("cardnum", num)
				.addParams("vcode", code)
				.addParams("province", "暂无")
				.addParams("city", "暂无")
				.addParams("area", "暂无")
				.addParams("address", "暂无")
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						setting.isShow(false);
					}

					@Override
					public void onResponse(String response, int id) {
						setting.isShow(false);
						if (getActivity() == null) return;
						// Line breaks are removed before splitting so that they do not end up
						// inside the status or the member number.
						String str = response.replace("\r\n", "");
						if (!"".equals(str)) {
							if (str.contains(":")) {
								// The reply is split as status:message:member number, so for
								// "0000:ok:123" the value "123" is saved as rbnum.
								final String[] result = str.split(":");
								if ("0000".equals(result[0])) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (result[2] != null && !"".equals(result[2])) {
												// The user is marked as a member before postDate
												// runs, and postDate reads rbnum back from
												// preferences as its vip value.
												SharedPreferencesUtils.putStringValue("rbnum", result[2]);
                                                SharedPreferencesUtils.putStringValue("ismemberstatus", "1");

                                                new MainSetting(0);
                                                postDate();
											}
										}
									});
								} else {
									// For any other status, the second part is shown in a dialog
									// as the server's message.
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											new AlertDialog.Builder(getActivity()).setMessage(
													result[1]).setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog,
																			int which) {
															dialog.cancel();
														}
													}).show();
										}

									});
								}
							} else {
								// A reply without a colon is shown as a toast exactly as received.
								Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
	}

	/**
	 *  120s倒计时
	 */
	private void startCount() {
		// The timer is built once with a 120000 ms duration; later sends call start on the same
		// instance.
		if (timeCount == null) {
			timeCount = new TimeCount(1000 * 120) {
				@Override
				public void onTick(long millisUntilFinished) {
					super.onTick(millisUntilFinished);
					updCodeTime(currentTime+"");
				}

				@Override
				public void onFinish() {
					updCodeTime("重新发送");
				}
			};
			timeCount.start();
		} else {
			timeCount.start();
		}
	}

	/**
	 * 更新倒计时
	 */
	public void updCodeTime(String timeCode) {
		// Only the resend label enables the button again. Any other value counts as seconds left,
		// so "37" disables the button and shows the 37-second remaining text.
		if(timeCode.equals("重新发送")){
			btn_code.setEnabled(true);
			btn_code.setText(timeCode);
		}else{
			btn_code.setEnabled(false);
			btn_code.setText("还有"+timeCode+"秒");
		}
	}

	@Override
	protected void lazyLoad() {

	}
	/**
	 * Sends uid, name, ID number, phone and the rbnum saved by realname as an addusertype command
	 * wrapped in InternetBean. LinkedHashMap keeps these keys in insertion order in the JSON.
	 */
	private  void postDate(){
		String tel = et_tel.getText().toString().trim();
		String num = et_identity_card.getText().toString().trim();
		String name = et_name.getText().toString().trim();

		LinkedHashMap<String,String> map = new LinkedHashMap<>();
		map.put("uid", SharedPreferencesUtils.getStringValue("uid"));
		map.put("name",name);
		map.put("cardnum", num);
		map.put("tel", tel);
		map.put("vip", SharedPreferencesUtils.getStringValue("rbnum"));
		InternetBean bean = new InternetBean("addusertype", map);
		OkHttpUtils
				.postString()
				.url("http://203.0.113.2:8080/tlkjydb/WebAppController/json.html")
				.mediaType(ServerConstant.JSON)
				.content(App.getGson().toJson(bean))
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						e.printStackTrace();
					}

					@Override
					public void onResponse(String response, int id) {
						if (getActivity() == null) return;
						final String str = response.replace("\r\n", "");
						Type groupTypeToken = new TypeToken<ArrayList<ResultState>>() {}.getType();//建议为该类创建对象实现此接口，或则使用匿名内部类方式，这样可以最大程度的保存该类的泛型类型
                        ArrayList<ResultState> modelList = App.getGson().fromJson(str, groupTypeToken);
                        // The reply is a JSON array; only the result field of its first element is
                        // read, and only "ok" leads to the binding prompt.
                        ResultState result = modelList.get(0);

                        if (result.result.equals("ok")) {
                            getActivity().runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
		                            new AlertDialog.Builder(getActivity()).setMessage(
				                            "已通过实名认证，点击确定绑定银行卡").setPositiveButton(
				                            "确定",
				                            new DialogInterface.OnClickListener() {
					                            public void onClick(DialogInterface dialog,
					                                                int which) {
						                            // Confirming the dialog opens BindBank so the user
						                            // can go on to bind a bank card.
						                            intent2Activity(BindBank.class,false);
						                            dialog.cancel();
					                            }
				                            }).show();
	                            }
                            });
						}
					}
				});
	}
}
