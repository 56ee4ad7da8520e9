/*
 * Backs a Spinner with UnivItemRegistUnivListItem entries, drawing each item's name as a new
 * single-line, black, 16sp TextView both in the closed view and in the drop-down list.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;

public class UnivItemAdapter extends ArrayAdapter {

    private Context context;
    /**
     * The list handed to the superclass; count, lookup and both views use this field directly.
     */
    private ArrayList<UnivItemRegistUnivListItem> items;

    public UnivItemAdapter(Context context, int textViewResourceId,
                           ArrayList<UnivItemRegistUnivListItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public UnivItemRegistUnivListItem getItemAt(int position) {
        // Throws from ArrayList.get when position is outside the list.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        // Left padding is 6 dp and top and bottom 10 dp, turned into pixels by screen density; at
        // density 3.0 that is 18 px and 30 px.
        label.setPadding(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getContext().getResources().getDisplayMetrics())
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())
                , 0
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())
        );
        // Opaque black as ARGB.
        label.setTextColor(0xFF000000);
        label.setSingleLine();
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(items.get(position).name);

        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setPadding(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getContext().getResources().getDisplayMetrics())
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())
                , 0
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())
        );
        label.setTextColor(0xFF000000);
        label.setSingleLine();
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(items.get(position).name);

        return label;
    }

    @Override
    public Object getItem(int position) {
        // Hands back the typed item, which callers can cast to UnivItemRegistUnivListItem.
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and therefore change when the list changes order.
        return position;
    }

}
