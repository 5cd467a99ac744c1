/*
 * getView builds or reuses one TextView per position, filled straight from the list; item ids are
 * the positions.
 */
package tv.evdara.other;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists mail as one text row each: sender and date, unread mail in bold white, read mail in gray.
 * It keeps the caller's list, so changes show after notifyDataSetChanged.
 */
public class MailAdapter extends BaseAdapter {
	private Context context;
	private List<Mail> list;

	public MailAdapter(Context context, List<Mail> list) {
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
		// Positions double as ids, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Mail mail = list.get(position);
		// Only this adapter's TextViews come back as convertView, so the cast holds.
		TextView row = convertView != null ? (TextView) convertView : new TextView(context);
		row.setText(mail.from + "   " + mail.date);
		// Style is set on every call because a reused row still has the previous mail's look.
		row.setTypeface(null, mail.readed ? Typeface.NORMAL : Typeface.BOLD);
		row.setTextColor(mail.readed ? Color.GRAY : Color.WHITE);
		return row;
	}
}
