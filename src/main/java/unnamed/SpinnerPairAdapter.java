/*
 * Supplies string pairs to a selection widget, drawing each closed and open entry as a new
 * single-line black TextView. Count, items and ids all come straight from the pairs list and its
 * positions.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import java.util.ArrayList;

/**
 * ArrayAdapter over pairs. getItem returns the pair itself, and both the closed and drop-down
 * views show the pair's first value.
 */
public class SpinnerPairAdapter extends ArrayAdapter {
    /**
     * The same list handed to the ArrayAdapter superclass; counts and lookups read it directly.
     */
    private ArrayList<Pair<String, String>> pairs;
    private Context context;

    @Override
    public Object getItem(int position) {
        return getPair(position);
    }

    public SpinnerPairAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Pair<String, String>> pairs) {
        super(context, resource, pairs);
        this.context = context;
        this.pairs = pairs;
    }

    @Override
    public int getCount() {
        return pairs.size();
    }

    public Pair<String, String> getPair(int position) {
        return pairs.get(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new view is built on every call, and convertView is not reused. Padding is 6dp left,
        // 10dp top and bottom, and 0 right, converted to pixels by the display density. At density
        // 2.0 that is 12px and 20px, with fractions truncated by the cast.
        TextView view = new TextView(context);
        view.setPadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()),
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics())
        );
        view.setTextColor(Color.BLACK);
        view.setSingleLine();
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setText(pairs.get(position).first);

        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Built the same way as the closed view, so open and closed entries look alike.
        TextView view = new TextView(context);
        view.setPadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics()),
                0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics())
        );
        view.setTextColor(Color.BLACK);
        view.setSingleLine();
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        view.setText(pairs.get(position).first);

        return view;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }
}
