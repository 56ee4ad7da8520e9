/*
 * Shows a RecyclerView of SwitchingItem entries, where a type-0 ProfSwitchingItem gets a row with
 * customer name, user number, user name, a swap button and a delete button, and any other type
 * gets a blank placeholder. A row's marker icon shows when its customer code and user number match
 * the current LoginSession. Taps on the swap button, delete button or row go to one
 * OnSwitchingActionListener with the bound position, the item's type and the item.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.ProfSwitchingItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.SwitchingItem;

import java.util.ArrayList;

public class SwitchingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Same list object the caller passed in, not a copy; every method and click handler reads it
     * by index.
     */
    private ArrayList<SwitchingItem> items;
    private Context context;
    /**
     * Optional; while null, taps on the buttons and row do nothing.
     */
    private OnSwitchingActionListener listener;

    /**
     * Holds a blank view for any item type other than 0, and is the base of the row holder.
     */
    class PlaceholderHolder extends RecyclerView.ViewHolder {
        public PlaceholderHolder(View v) {
            super(v);
        }
    }

    class SwitchingRowHolder extends PlaceholderHolder {
        public LinearLayout rowLayout;
        public ImageView currentPosIcon;
        public TextView customerNameView, userNoView, userNameView;
        public Button swapButton, deleteButton;

        public SwitchingRowHolder(View itemView) {
            super(itemView);

            // The inflated layout must contain all these ids, or the fields are null and binding
            // throws.
            rowLayout = (LinearLayout) itemView.findViewById(R.id.switching_row_cell_ll);
            currentPosIcon = (ImageView) itemView.findViewById(R.id.switch_current_pos_iv);
            customerNameView = (TextView) itemView.findViewById(R.id.switching_customer_name_tv);
            userNoView = (TextView) itemView.findViewById(R.id.switching_user_no_tv);
            userNameView = (TextView) itemView.findViewById(R.id.switching_user_nm_tv);
            swapButton = (Button) itemView.findViewById(R.id.switching_swap_btn);
            deleteButton = (Button) itemView.findViewById(R.id.switching_del_btn);
        }
    }

    public SwitchingAdapter(ArrayList<SwitchingItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public interface OnSwitchingActionListener {
        public void onSwapClick(int position, int type, SwitchingItem item);
        public void onDeleteClick(int position, int type, SwitchingItem item);
        public void onRowClick(int position, int type, SwitchingItem item);
    }

    /**
     * Click handlers read this field when tapped, so a listener set after binding still receives
     * clicks from rows already shown.
     */
    public void setOnSwitchingClickListener(OnSwitchingActionListener listener) {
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
                // Inflated without a parent, so the layout root's own size attributes are not
                // applied; params set full width and content height instead.
                View rowView = inflater.inflate(R.layout.switching_row_cell, null);
                rowView.setLayoutParams(params);
                return new SwitchingRowHolder(rowView);
            default:
                return new PlaceholderHolder(new View(context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An item's type doubles as its view type, so 0 selects the row layout.
        return items != null ? items.get(position).type : super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Binding needs both type 0 and a ProfSwitchingItem; a type-0 item of another class leaves
        // the holder's views as they were.
        if (this.items != null && this.items.get(position).type == 0) {

            if (holder instanceof SwitchingRowHolder && this.items.get(position) instanceof ProfSwitchingItem) {
                final SwitchingRowHolder h = (SwitchingRowHolder) holder;
                ProfSwitchingItem item = (ProfSwitchingItem) this.items.get(position);

                h.customerNameView.setText(item.customerName);
                h.userNoView.setText(item.userNo);
                h.userNameView.setText(item.userName);

                // 현재 스위칭 상태 표시
                LoginSession loginSession = LoginSession.getInstance();
                // The marker shows only when customerCode and userNo match the session's, both
                // ignoring case. customerCode and userNo must be non-null or equalsIgnoreCase throws.
                if (item.customerCode.equalsIgnoreCase(loginSession.getCustomerCode()) && item.userNo.equalsIgnoreCase(loginSession.getUserNo())) {
                    h.currentPosIcon.setVisibility(View.VISIBLE);
                } else {
                    h.currentPosIcon.setVisibility(View.GONE);
                }

                // 스위칭 버튼 클릭 이벤트 바인딩
                h.swapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the one captured at bind time, and the item is looked up
                        // again on each tap, so the listener gets whatever the list holds at that
                        // index then.
                        if (listener != null) {
                            SwitchingItem item = items.get(position);
                            listener.onSwapClick(position, item.type, item);
                        }
                    }
                });

                // 삭제 버튼 클릭 이벤트 바인딩
                h.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            SwitchingItem item = items.get(position);
                            listener.onDeleteClick(position, item.type, item);
                        }
                    }
                });

                // A tap on the row layout reports onRowClick, with the same position and lookup as
                // the buttons.
                h.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            SwitchingItem item = items.get(position);
                            listener.onRowClick(position, item.type, item);
                        }
                    }
                });
            }
        }
    }

}
