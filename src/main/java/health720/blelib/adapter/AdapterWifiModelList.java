/*
 * Binds a list of Wi-Fi scan results, each a JSONObject, to list rows showing the name, MAC text,
 * a signal icon picked from rssi, and a lock icon for encrypted auth modes. Rows are recycled
 * through a ViewHolder kept in the view's tag, and JSON errors are printed rather than thrown.
 */
package health720.blelib.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import health720.blelib.R;
import health720.blelib.util.Util;

import java.util.List;

import org.json.JSONObject;

public class AdapterWifiModelList extends BaseAdapter {

	/**
	 * The caller's list is kept by reference, so count and items follow later changes to it.
	 */
	private List<JSONObject> list;
	private Activity mActivity;
	private ViewHolder holder;

	public AdapterWifiModelList(Activity context , List<JSONObject> plist) {
		this.list = plist;
		this.mActivity = context;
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
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and its child views are looked up once, then stored in the tag; a
		// recycled row gets them back from the tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.layout_wifi_item, null);
			convertView.setTag(holder);
			
			holder.mIvSignal = (ImageView) convertView.findViewById(R.id.iv_wifi_signal);
			holder.mTvName = (TextView) convertView.findViewById(R.id.tv_wifi_name);
			holder.mIvPwd = (ImageView) convertView.findViewById(R.id.iv_wifi_pwd);
			holder.mTvMac = (TextView) convertView.findViewById(R.id.tv_wifi_mac);
			
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A missing key or wrong type throws JSONException and stops binding at that point; fields
		// not yet set keep what the recycled row last showed.
		try {
			JSONObject _wifiModel = list.get(position);
			holder.mTvName.setText(_wifiModel.getString("ssid"));
			holder.mTvMac.setText(_wifiModel.getString("wifi_mac"));
			Drawable _signalDra = Util.getDrawable(mActivity, _wifiModel.getInt("rssi"));
			if(_signalDra != null)
				holder.mIvSignal.setImageDrawable(_signalDra);
			
			boolean _encrypt = Util.authMode(_wifiModel.getInt("auth_mode"));
			if(_encrypt)
				holder.mIvPwd.setVisibility(View.VISIBLE);
			else
				holder.mIvPwd.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	private static class ViewHolder{
		ImageView mIvSignal;
		TextView mTvName;
		ImageView mIvPwd;
		TextView mTvMac;
	}

}
