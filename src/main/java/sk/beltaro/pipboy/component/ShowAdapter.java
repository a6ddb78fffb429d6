/*
 * Adapter that shows an array of ShowDetails as list rows: each row gets the name, "date,
 * timeStart" and the hall, and recycled row views are reused.
 */
package sk.beltaro.pipboy.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import sk.beltaro.data.ShowDetails;
import sk.beltaro.pipboy.R;

public class ShowAdapter extends BaseAdapter {

    Context _context;
    ShowDetails[] _data;

    /**
     * Static and replaced by every new adapter's constructor, so all instances share the most
     * recently created inflater.
     */
    private static LayoutInflater _inflater = null;

    public ShowAdapter(Context context, ShowDetails[] data) {
        _context = context;
        _data = data;
        _inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null array throws here; an empty array gives an empty list.
        return _data.length;
    }

    public Object getItem(int position) {
        return _data[position];
    }

    public long getItemId(int position)
    {
        // The id is simply the array position.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflated only when no recycled view is offered; a reused row has all three texts
        // overwritten below, so nothing carries over from its previous show.
        if (convertView == null)
            vi = _inflater.inflate(R.layout.view_show_list_item, null);


        ShowDetails show = _data[position];
        TextView text = (TextView)vi.findViewById(R.id.SHOW_LIST_twShowName);
        text.setText(show.name);

        text = (TextView)vi.findViewById(R.id.SHOW_LIST_twDateTime);
        // Joins the two fields with a comma and a space, for example date "D" and timeStart "T"
        // become "D, T".
        text.setText(show.date + ", " + show.timeStart);

        text = (TextView)vi.findViewById(R.id.SHOW_LIST_twPlace);
        text.setText(show.hall);

        return vi;
    }
}
