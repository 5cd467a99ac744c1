/*
 * Feeds a list of tariff records to a list view using tariff_row, one row per entry with type,
 * amount and date in gray. The list is kept by reference and item ids are positions.
 */
package tv.evdara.other;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tv.evdara.android.R;
import tv.evdara.tv.tvchannel;

public class TariffAdapter extends BaseAdapter implements View.OnClickListener 
{
	private List<tariff> list;
	private Context context;

	public TariffAdapter(Context context, List<tariff> list) 
	{
		this.context=context;
		this.list=list;
	}

	@Override
	public int getCount() 
	{
		return list.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public void onClick(View view) 
	{

	}
 
	public boolean isGone(tvchannel entry) 
	{
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) 
	{

		final tariff entry = list.get(position);
		
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; later calls reuse the recycled row and only reset its
			// texts and colors.
			convertView = inflater.inflate(R.layout.tariff_row, null);
		}

		TextView tvContact = convertView.findViewById(R.id.tvContact);
		tvContact.setText(entry.type);

		tvContact.setTextColor(Color.GRAY);

		TextView tvContact2 = convertView.findViewById(R.id.tvContact2);
		// Amount goes in the second column and date in the third, the reverse of PaymentAdapter's
		// order, and amount is not trimmed.
		tvContact2.setText(entry.amount);
		tvContact2.setTextColor(Color.GRAY);

		TextView tvContact3 = convertView.findViewById(R.id.tvContact3);
		tvContact3.setText(entry.date);
		tvContact3.setTextColor(Color.GRAY);

		return convertView;
	}
}
