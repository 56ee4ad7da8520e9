/*
 * Backs a Spinner with a list of ObjectionReasonSpinnerItem, showing each item's name as a
 * one-line, black, 16sp label. The closed spinner view and every drop-down row are fresh TextViews
 * styled the same way, and item lookups go straight to the stored list.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvinex.attendance.ucheckplussisulmanager.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.util.ArrayList;

public class ObjectionReasonSpinnerAdapter extends ArrayAdapter {

    private Context context;
    /**
     * The same list object given to the superclass; count, item lookup and both views read this
     * field.
     */
    private ArrayList<ObjectionReasonSpinnerItem> items;

    public ObjectionReasonSpinnerAdapter(Context context, int textViewResourceId,
                                         ArrayList<ObjectionReasonSpinnerItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ObjectionReasonSpinnerItem getItemAt(int position) {
        // An out-of-range position throws from ArrayList.get.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        ObjectionReasonSpinnerItem item = items.get(position);

        // Padding is given in dp and converted to pixels for the screen: at density 2.0 it is 12
        // px left, 20 px top and bottom, and 0 right.
        label.setPadding(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getContext().getResources().getDisplayMetrics())
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())
                , 0
                , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())
        );
        // Opaque black in ARGB.
        label.setTextColor(0xFF000000);
        label.setSingleLine();
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(item.name);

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

        ObjectionReasonSpinnerItem item = items.get(position);
        label.setText(item.name);

        return label;
    }

    @Override
    public Object getItem(int position) {
        // Returns the typed item so callers can cast it back to ObjectionReasonSpinnerItem.
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change if the list is reordered.
        return position;
    }
}
