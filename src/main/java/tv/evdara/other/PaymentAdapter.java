/*
 * Feeds a list of Payment records to a list view, one payment_row per entry showing type, date and
 * amount in gray. The list is kept by reference, so the view shows changes once the adapter is
 * notified, and item ids are simply positions.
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

public class PaymentAdapter extends BaseAdapter implements View.OnClickListener 
{
	private List<Payment> list;
	private Context context;

	public PaymentAdapter(Context context, List<Payment> list) 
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

		final Payment entry = list.get(position);
		
		// A recycled row is reused as is; only its three texts and colors are rewritten below.
		if (convertView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.payment_row, null);
		}

		TextView tvContact = convertView.findViewById(R.id.tvContact);
		tvContact.setText(entry.type);

		tvContact.setTextColor(Color.GRAY);

		TextView tvContact2 = convertView.findViewById(R.id.tvContact2);
		tvContact2.setText(entry.date);
		tvContact2.setTextColor(Color.GRAY);

		TextView tvContact3 = convertView.findViewById(R.id.tvContact3);
		// amount must not be null, since it is trimmed here.
		tvContact3.setText(entry.amount.trim());
		tvContact3.setTextColor(Color.GRAY);

		return convertView;
	}
}
