/*
 * Collects the SMS verification code for a bound-card payment and confirms it with an asynchronous
 * form POST. newInstance stores five order values in the arguments, onCreate copies them into
 * fields, and the complete button runs check and then postDate. postDate treats the host as
 * MoneyActivity: it shows that activity's loading indicator, sends the form, and reads the status
 * as the text before the first colon of the reply. It then shows a success dialog that closes the
 * activity, or a failure message.
 */
package com.syletia.jhbfh.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.syletia.jhbfh.R;
import com.syletia.jhbfh.activity.MoneyActivity;

import java.io.IOException;

/**
 * 约定支付
 */
public class PayValid extends BaseFragment{
	/**
	 * Holds the entered SMS code; check and postDate both read it, so onCreateView must have run
	 * before either is called.
	 */
	private EditText et_valid;
	/**
	 * Order values copied from the arguments in onCreate; they stay null when no arguments were
	 * set and are sent unchanged as form fields in postDate.
	 */
	private String code;
	private String rbnum;
	String businesstype;
	String money;
	String id;

	/**
	 * Stores each value under the same key that onCreate reads back, so the values survive when
	 * the system recreates the fragment.
	 */
	public static PayValid newInstance(String rbnum,String code,String businesstype,String money,String id){
		PayValid payValid = new PayValid();
		Bundle bundle = new Bundle();
		bundle.putString("rbnum",rbnum);
		bundle.putString("code",code);
		bundle.putString("businesstype",businesstype);
		bundle.putString("money",money);
		bundle.putString("id",id);
		payValid.setArguments(bundle);
		return payValid;
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_payvalid,container,false);
		et_valid = (EditText) view.findViewById(R.id.et_valid);
		//完成
		view.findViewById(R.id.complete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty code blocks the request; the code's format is not checked here.
				if (check()) {
					postDate();
				}
			}
		});
		//返回
		view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop();
			}
		});
		return  view;
	}

	private void postDate() {
		// The cast ties this fragment to MoneyActivity; the loading indicator shown here is hidden
		// again in the reply branches below, and in the dialog cases only after the user taps the
		// button.
		final MoneyActivity moneyActivity = (MoneyActivity)getActivity();
		moneyActivity.isShow(true);
		// The code is read on the UI thread before the call is queued, because the callbacks below
		// run on a worker thread.
		final String valid = et_valid.getText().toString();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		RequestBody body = new FormEncodingBuilder()
				.add("state","Pmember_BindCard_Portal_comfirm")
				.add("member_no",rbnum)
				.add("merchant_order_no", code)
				.add("phone_vcode",valid)
				.add("business_type",businesstype)
				.add("total_fee",money)
				.add("bind_id",id)
				.build();
		Request request = new Request.Builder()
				.addHeader("Accept", "application/json")
				.addHeader("Content-type", "application/json")
				.url("http://203.0.113.1:8888/RongBaoInterface.ashx")
				.post(body)
				.build();
		// enqueue runs the request in the background, so all toast and dialog work below is posted
		// back with runOnUiThread.
		mOkHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				// The fragment may be detached by the time the request fails, and then there is no
				// activity to show the toast on.
				if (getActivity() == null) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						moneyActivity.isShow(false);
						Toast.makeText(getActivity(),"网络连接失败",Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// The body can be read only once, so it is stored before the branches below use
				// it.
				String json = response.body().string();
				try {
					if (!"".equals(json)) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (json.contains(":")) {
									// The status is the text before the first colon: for a body
									// "0000:x" the status is "0000" and the success dialog is
									// shown, while any other prefix shows the failure dialog.
									String status = json.split(":")[0];
									if (status.equals("0000")) {
										new AlertDialog.Builder(getActivity()).setMessage(
												"充值成功").setPositiveButton(
												"确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														moneyActivity.isShow(false);
														Intent i=new Intent();
														// Hands extra result "1" back to whoever started the
														// activity, under Activity.RESULT_CANCELED, and then
														// closes the host activity.
														i.putExtra("result", "1");
														getActivity().setResult(Activity.RESULT_CANCELED, i);
														getActivity().finish();
														dialog.cancel();
													}
												}).show();
									} else {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												new AlertDialog.Builder(getActivity()).setMessage(
														"充值失败").setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																moneyActivity.isShow(false);
																dialog.cancel();
															}
														}).show();
											}
										});
									}
								} else {
									// A body without a colon has no status field and is treated as
									// a failed top-up.
									moneyActivity.isShow(false);
									Toast.makeText(getActivity(),"充值失败",Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						// An empty body is reported as a missing bound bank card rather than as a
						// failed payment.
						moneyActivity.isShow(false);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getActivity(),"请绑定银行卡后操作",Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					 e.toString();
				}
			}
		});
	}

	/**
	 * Does nothing; everything this fragment needs comes from its arguments.
	 */
	@Override
	protected void lazyLoad() {

	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// The arguments are null when the fragment was not built through newInstance, and the
		// fields then stay null.
		if(bundle!=null){
			code = bundle.getString("code");
			rbnum = bundle.getString("rbnum");
			businesstype = bundle.getString("businesstype");
			money = bundle.getString("money");
			id = bundle.getString("id");
		}
	}

	private boolean check() {
		// getText().toString() returns a string, so in practice only an empty field fails this
		// check.
		String code = et_valid.getText().toString();
		if (code==null||code.equals("")){
			return false;
		} else {
			return true;
		}
	}
}
