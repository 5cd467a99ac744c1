/*
 * Turns a list of tvprogramm entries into schedule rows for an Android list. An entry with isDate
 * set becomes a date header that shows only its title. Any other entry shows its start and end
 * times joined by a dash above its title, in cyan when gone is set and gray otherwise.
 */
package tv.evdara.tv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tv.evdara.android.R;

public class TVProgrammAdapter extends BaseAdapter implements View.OnClickListener 
{
    private List<tvprogramm> list;
    LayoutInflater inflater;

    public TVProgrammAdapter(Context context, List<tvprogramm> programmes) {
        list = programmes;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int item) {
        return list.get(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        tvprogramm entry = list.get(pos);
        // A new row is inflated on each call, so date headers and programme rows never share a
        // recycled view.
        if ( entry.isDate)
        {
            view = inflater.inflate(R.layout.programm_date_row, null);
            TextView tvContact = view.findViewById(R.id.tvContactDate);
            tvContact.setText(entry.title);
        }
        else
        {
            view = inflater.inflate(R.layout.programm_row, null);
            TextView tvContact = view.findViewById(R.id.tvContact);
            // The tvprogramm constructor does not set startTime or endTime; if they are left
            // unset, the row shows the text null - null.
            tvContact.setText(entry.startTime + " - " + entry.endTime);
            TextView tvContact2 = view.findViewById(R.id.tvContact2);
            tvContact2.setText(entry.title);
            if ( entry.gone)
            {
                    tvContact.setTextColor(Color.CYAN);
                    tvContact2.setTextColor(Color.CYAN);
            }
            else
            {
                    tvContact.setTextColor(Color.GRAY);
                    tvContact2.setTextColor(Color.GRAY);
            }
        }
        return view;
    }
    
    @Override
    public void onClick(View v) {
    }

}
