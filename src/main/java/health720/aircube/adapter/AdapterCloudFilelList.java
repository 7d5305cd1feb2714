/*
 * Shows one list row per item, where each item is a map whose "name" entry fills a single text
 * view. When the show-state flag is on, the row also shows "(online)" or "(offline)" and a colour
 * taken from the item's "uploading" entry. Rows are recycled through a holder kept in each view's
 * tag.
 */
package health720.aircube.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import health720.aircube.R;

import java.util.ArrayList;
import java.util.Map;

public class AdapterCloudFilelList extends BaseAdapter {
	private ArrayList<Object> list;
	private Activity mActivity;
	private ViewHolder holder;
	/**
	 * When true, rows get a status suffix; the adapter does not refresh itself, so set this before
	 * the list is next drawn.
	 */
	private boolean mShowState;

	public AdapterCloudFilelList(Activity context, ArrayList<Object> list) {
		this.list = list;
		this.mActivity = context;
	}

	public void setmShowState(boolean mShowState) {
		this.mShowState = mShowState;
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
		// Every item reports id 0.
		return 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is no recycled view; the holder goes into the tag
		// so later calls skip the lookup.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mActivity).inflate(
					R.layout.layout_cloud_file_item, null);
			convertView.setTag(holder);
			holder.mTvName = (TextView) convertView.findViewById(R.id.tv_cloud_name);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each list item must be a Map, or the cast throws ClassCastException.
		Map<Object, Object> _map = (Map<Object, Object>) list.get(position);
		// An item with no "name" key leaves the row as it was, so a reused row keeps its earlier
		// text.
		if (_map.containsKey("name")) {
			String filename = (String) _map.get("name");
			ColorStateList csl = mActivity.getResources().getColorStateList(
					R.color.color_black);
			// Example: name "Home" with uploading true gives green "Home(online)"; with uploading
			// false or missing it gives black "Home(offline)".
			if (mShowState) {
				String _state = "(offline)";
				if (_map.containsKey("uploading")) {
					boolean uploading = (Boolean) _map.get("uploading");
					if (uploading) {
						_state = "(online)";
						csl = mActivity.getResources().getColorStateList(
								R.color.green_leader_color);
					}
				}
				holder.mTvName.setTextColor(csl);
				holder.mTvName.setText(filename + _state);
			} else {
				holder.mTvName.setTextColor(csl);
				holder.mTvName.setText(filename);
			}
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView mTvName;
	}
}
