/*
 * Binds a list of ChatBean messages to a list view, choosing a send-side row layout for items
 * whose type is 2 and a receive-side layout for every other type. getView fills in the message
 * text and a timestamp cut at its first dot. Each call also stores the kfuid of the list's last
 * message in shared preferences. The adapter keeps the caller's list reference, so changes to that
 * list show after notifyDataSetChanged.
 */
package com.syletia.jhbfh.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syletia.jhbfh.R;
import com.syletia.jhbfh.bean.ChatBean;
import com.syletia.jhbfh.utils.SharedPreferencesUtils;

import java.util.List;

/**
 * 聊天消息列表适配器
 */
public class ShopListAdapter extends BaseAdapter{
	private List<ChatBean> list;
	private LayoutInflater inflater;
	private Context mContext;
	
	private static final int SENDTYPE = 1;  
    private static final int RECEIVETYPE = 2;  

	private String oldTimeYear;
	private String oldTimeMonth;
	private String oldTimeDay;
	private String newTimeYear;
	private String newTimeMonth;
	private String newTimeDay;
	private int oldTimeHour;
	private int oldTimeMin;
	private int newTimeHour;
	private int newTimeMin;
	private int i=1;

	/**
	 * Stores the given list reference as is; getCount and getItem read it on every call.
	 */
	public ShopListAdapter(Context mContext,List<ChatBean> list) {
		this.inflater = LayoutInflater.from(mContext);
		this.list = list;
		this.mContext = mContext;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Discarding convertView means rows are never recycled, so a row built with one layout is
		// never reused for the other kind of message.
		convertView = null;  
        ViewHolder holder = null; 
		if(list.get(position).type == 2)
		{
		    convertView = inflater.inflate(R.layout.chat_item_send_text, parent, false);  
		    holder = new ViewHolder(convertView);
		}else{
			convertView = inflater.inflate(R.layout.chat_item_receive_text, parent, false);  
			holder = new ViewHolder(convertView);
		}
	
		
		ChatBean chatBean = list.get(position);

		if(list.get(position).type == 2){
			holder.tv_sendMsg.setText(TextUtils.isEmpty(chatBean.msg)?"":chatBean.msg);
			// A null time becomes "" so split cannot throw, and split of "" still yields one
			// element; for "12:30:45.123" the regex splits on literal dots and timer[0] is
			// "12:30:45".
			String timer[] = (chatBean.time == null ? "" : chatBean.time).split("\\.");
			holder.tv_time.setText(TextUtils.isEmpty(chatBean.time)?"":timer[0]);
			
		}else{
			holder.tv_recriveMsg.setText(TextUtils.isEmpty(chatBean.msg)?"":chatBean.msg);
			String timer[] = (chatBean.time == null ? "" : chatBean.time).split("\\.");
			holder.tv_time.setText(TextUtils.isEmpty(chatBean.time)?"":timer[0]);
			
		}
		// 记录最新一条消息的kfuid存在本地
		SharedPreferencesUtils.putIntValue("kfuid", list.get(list.size() - 1).kfuid);
		return convertView;
	}
	/**
	 * Looks up all five views whatever the layout; getView uses only the ones that match the
	 * layout it inflated.
	 */
	private class ViewHolder {
		ImageView iv_recriveIcon;
		TextView tv_recriveMsg;
		ImageView iv_sendIcon;
		TextView tv_sendMsg;
		 TextView tv_time;

		public ViewHolder(final View v) {
			iv_recriveIcon = (ImageView) v.findViewById(R.id.iv_recriveIcon);
			tv_recriveMsg = (TextView) v.findViewById(R.id.tv_recriveMsg);
			iv_sendIcon = (ImageView) v.findViewById(R.id.iv_sendIcon);
			tv_sendMsg = (TextView) v.findViewById(R.id.tv_sendMsg);
			tv_time = (TextView) v.findViewById(R.id.tv_time);
		}
	}


}
