/*
 * Lists RegistUnivListItem entries in a RecyclerView as a single-choice list: type-0 rows that are
 * UnivItemRegistUnivListItem show a checkbox icon, the name and the English name, with any search
 * text highlighted through AppUtil.setHighlightedText. Tapping a row toggles its selectState,
 * clears every other row's, redraws the list, then reports the tap to one OnItemClickListener.
 * setItems refills the held list and stores the search text used for highlighting.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.RegistUnivListItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;

public class UnivListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * setItems refills this object in place, so the list passed to the constructor is the one that
     * changes.
     */
    private ArrayList<RegistUnivListItem> items;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Search text from setItems; null or empty shows names unhighlighted.
     */
    private String highlightText;

    class PlaceholderHolder extends RecyclerView.ViewHolder {
        public PlaceholderHolder(View v) {
            super(v);
        }
    }

    class UnivCellHolder extends PlaceholderHolder {

        LinearLayout cellLayout;
        ImageView checkIcon;
        TextView nameView;
        TextView engNameView;

        public UnivCellHolder(View itemView) {
            super(itemView);
            // The layout must define these ids, or the fields are null.
            cellLayout = (LinearLayout) itemView.findViewById(R.id.regist_univ_cell_ll);
            checkIcon = (ImageView) itemView.findViewById(R.id.regist_univ_iv);
            nameView = (TextView) itemView.findViewById(R.id.regist_univ_name_tv);
            engNameView = (TextView) itemView.findViewById(R.id.regist_univ_eng_name_tv);
        }
    }

    public UnivListAdapter(ArrayList<RegistUnivListItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public interface OnItemClickListener {
        public void onItemClick(int position, int type, RegistUnivListItem item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case 0:
                // No parent is given to inflate, so the root's size attributes are dropped; the
                // params set full width and content height.
                View rowView = inflater.inflate(R.layout.univ_regist_cell, null);
                rowView.setLayoutParams(params);
                return new UnivCellHolder(rowView);
            default:
                return new PlaceholderHolder(new View(context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The item's type field is its view type, and only 0 gets the cell layout.
        return items != null ? items.get(position).type : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (this.items != null && this.items.get(position).type == 0) {

            // Binding needs type 0 and the UnivItemRegistUnivListItem class; otherwise the holder
            // is left as it was.
            if (holder instanceof UnivCellHolder && this.items.get(position) instanceof UnivItemRegistUnivListItem) {
                final UnivCellHolder h = (UnivCellHolder) holder;
                UnivItemRegistUnivListItem item = (UnivItemRegistUnivListItem) this.items.get(position);

                // selectState 0 shows an empty box and any other value a checked one.
                h.checkIcon.setImageResource(
                        item.selectState == 0 ?
                        android.R.drawable.checkbox_off_background :
                        android.R.drawable.checkbox_on_background
                );
                if (TextUtils.isEmpty(item.name)) {
                    // Clearing explicitly matters because holders are recycled and would otherwise
                    // keep a previous row's text.
                    h.nameView.setText("");
                } else {
                    if (TextUtils.isEmpty(highlightText)) {
                        h.nameView.setText(item.name);
                    } else {
                        // With search text set, the name is drawn through
                        // AppUtil.setHighlightedText in colorPrimary instead of plain setText.
                        AppUtil.setHighlightedText(h.nameView, item.name, highlightText, this.context.getResources().getColor(R.color.colorPrimary));
                    }
                }
                if (TextUtils.isEmpty(item.engName)) {
                    h.engNameView.setText("");
                } else {
                    if (TextUtils.isEmpty(highlightText)) {
                        h.engNameView.setText(item.engName);
                    } else {
                        AppUtil.setHighlightedText(h.engNameView, item.engName, highlightText, this.context.getResources().getColor(R.color.colorPrimary));
                    }
                }

                // Bind event listener
                h.cellLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selection is toggled before the listener runs, so the listener already
                        // sees the new selectState.
                        toggleSelection(position);
                        if(listener != null) {
                            listener.onItemClick(position, items.get(position).type, items.get(position));
                        }
                    }
                });
            }
        }
    }

    // Toggles the clicked item and clears the selection of all others
    private void toggleSelection(int selectedPosition) {
        // Every type-0 item must be a UnivItemRegistUnivListItem or the cast throws. Example:
        // states 1,0,0 and a tap at 2 give 0,0,1; tapping 2 again gives 0,0,0, leaving no row
        // selected.
        for (int i = 0 ; i < items.size() ; i++) {
            if (items.get(i).type == 0) {
                UnivItemRegistUnivListItem item = (UnivItemRegistUnivListItem)items.get(i);
                if (i == selectedPosition) {
                    if (item.selectState != 0) {
                        item.selectState = 0;
                    } else {
                        item.selectState = 1;
                    }
                } else {
                    item.selectState = 0;
                }
            }
        }
        // Redraws every row, since the tap can change any row's state.
        notifyDataSetChanged();
    }

    public void setItems(ArrayList<RegistUnivListItem> items, String searchText) {
        // With no list held, nothing changes and the search text is not stored either.
        if (this.items == null) return;
        this.items.clear();
        // The new list must be a different object from the held one, because clear runs before
        // addAll.
        this.items.addAll(items);
        this.highlightText = searchText;
        notifyDataSetChanged();
    }

}
