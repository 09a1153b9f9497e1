/*
 * Shows a menu as rows that pair a text label with an icon, taken by position from two parallel
 * lists: mList for labels and iconList for drawable resource ids.
 */
package caltanex.rider.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import caltanex.rider.R;
import caltanex.rider.util.CommonMethods;

public class MenuListAdapter extends BaseAdapter{
	private Context context;
	private List<String> mList;
	/**
	 * Needs an entry for every index of mList, or getView throws on the extra rows.
	 */
	private List<Integer> iconList;
	
	public MenuListAdapter(Context context, List<String> mList, List<Integer> menuIconList){
		this.context = context;
		this.mList = mList;
		this.iconList = menuIconList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int i) {
		// Returns the position itself, not the label.
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, with the parent used for layout parameters but not
		// attached, and the recycled view argument is ignored.
		View rowView = inflater.inflate(R.layout.menu_item, viewGroup, false);
		TextView textView = rowView.findViewById(R.id.text);
		textView.setTypeface(CommonMethods.headerFont(context));
		ImageView image = rowView.findViewById(R.id.image);
		image.setImageResource(iconList.get(position));
		textView.setText(mList.get(position));
		return rowView;
	}


}
