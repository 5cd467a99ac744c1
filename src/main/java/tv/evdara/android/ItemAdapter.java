/*
 * Same row binding as the category adapter, but for tvmenuitem entries: name and isSelected set
 * the text, selected state and colour of a group_row view. Entries flagged isFiller still take a
 * position but render as a GONE row that is neither clickable nor focusable. Recycled rows come
 * back with their previous state, which is why visibility is reset before the filler check.
 */
package tv.evdara.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tv.evdara.tv.tvchannel;

public class ItemAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<tvmenuitem> list;

	public ItemAdapter(Context context, List<tvmenuitem> list) {
		this.context = context;
		this.list = list;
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
	/**
	 * Returns true for every channel, whatever is passed.
	 */
	public boolean isGone(tvchannel entry){
		return true;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View rowView;
		tvmenuitem entry = list.get(position);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.group_row, null);
		} else {
			rowView = convertView;
		}

		TextView tvContact = (TextView) rowView.findViewById(R.id.tvContact);
		tvContact.setText(entry.name);
		boolean isSelectedOwn = list.get(position).isSelected;
		if (isSelectedOwn) {
			rowView.setSelected(true);
		} else {
			rowView.setSelected(false);
		}

		tvContact.setText(entry.name);
		if (isSelectedOwn) {
			tvContact.setTextColor(0xFF00FFFF);
		} else {
			tvContact.setTextColor(0xFF888888);
		}
		// Reset first, since a recycled view may have been a filler row left GONE.
		rowView.setVisibility(View.VISIBLE);
		// filler rows are hidden and cannot be selected
		if (entry.isFiller) {
			rowView.setClickable(false);
			rowView.setFocusable(false);
			rowView.setVisibility(View.GONE);
		}

		return rowView;
	}

	@Override
	public void onClick(View view) {
		
	}

}
