/*
 * Lists scanned beacons in a RecyclerView: one filled row per BeaconScanListItem of viewType 0,
 * and a blank spacer for any other type. Binding masks each local name except its last three
 * characters. It then adds a signal-strength icon and a dBm suffix taken from the rssi text. It
 * also sets a tap handler that reports the row to the listener given to setListener.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_BeaconScan.BeaconScanListItem;

import java.util.ArrayList;

public class BeaconListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference. Each item's own viewType decides its row's holder, and the list must be
     * non-null whenever it is counted.
     */
    private ArrayList<BeaconScanItem> items;
    private Context context;

    /**
     * Optional. It is read at tap time, so it may be set after the rows are bound.
     */
    private BeaconClickListener listener;

    public BeaconListAdapter(ArrayList<BeaconScanItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setListener(BeaconClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup.LayoutParams rl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        switch (viewType) {
            case 0:
                // Inflated without a parent, so the fill-width, wrap-height params are set
                // explicitly.
                View v = inflater.inflate(R.layout.beacon_list_row_cell, null);
                v.setLayoutParams(rl);

                return new BeaconRowHolder(v);

            default:
                // Any viewType other than 0 gets an empty View that is never filled.
                return new SpacerHolder(new View(context));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            // The super fallback returns 0.
            return items.get(position).viewType;
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (this.items == null) return;

        // Case 0 and default share one path. The holder, type and item-class checks below let
        // spacer rows and other item classes pass through untouched.
        switch (getItemViewType(position)) {
            case 0:
            default:
                if (holder instanceof BeaconRowHolder) {
                    if (this.items.get(position).viewType == 0) {
                        if (this.items.get(position) instanceof BeaconScanListItem) {

                            BeaconRowHolder beaconRowHolder = (BeaconRowHolder) holder;
                            // Final so that the click handler below can capture it along with the
                            // bound position.
                            final BeaconScanListItem item = (BeaconScanListItem) this.items.get(position);

                            // localname comp (마지막 3자리를 뺀 가리개 처리)
                            if (!TextUtils.isEmpty(item.localName)) {
                                // Every character but the last three becomes '*', e.g. "ABCDE12"
                                // becomes "****E12". Names of three characters or fewer are shown
                                // unmasked. An empty name clears the text.
                                if (item.localName.length() > 3) {
                                    StringBuilder covering = new StringBuilder("");

                                    for (int i = 0; i < item.localName.length() - 3; i ++) {
                                        covering.append("*");
                                    }

                                    covering.append(item.localName.substring(item.localName.length() - 3, item.localName.length()));
                                    beaconRowHolder.localNameText.setText(covering.toString());

                                } else {
                                    beaconRowHolder.localNameText.setText(item.localName);
                                }
                            } else {
                                beaconRowHolder.localNameText.setText("");
                            }

                            // antenna
                            beaconRowHolder.antennaIcon.setImageDrawable(null);
                            // The icon is cleared just before this check, so a recycled row does
                            // not keep the previous beacon's icon when rssi is empty or cannot be
                            // parsed. For example, rssi "-67" selects AppUtil.getRssiIconRes(-67)
                            // and turns "****E12" into "****E12 (-67dBm)".
                            if (!TextUtils.isEmpty(item.rssi)) {
                                // A non-numeric rssi is caught and only logged, leaving the row
                                // with no icon and no suffix. The dBm suffix is appended after the
                                // name text set above.
                                try {
                                    int resId = AppUtil.getRssiIconRes(Integer.parseInt(item.rssi));
                                    beaconRowHolder.antennaIcon.setImageResource(resId);

                                    // rssi 값을 함께 출력합니다.
                                    beaconRowHolder.localNameText.append(" (" + item.rssi + "dBm)");

                                } catch (Exception e) { AppLog.warn("cannot parse rssi value"); }
                            }

                            // Set on every bind. On a tap it passes the bound position, the item's
                            // viewType and the item as a BeaconScanItem.
                            beaconRowHolder.rowLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onBeaconClick(position, items.get(position).viewType, items.get(position));
                                    }
                                }
                            });
                        }
                    }

                }

                break;
        }
    }

    /** Click listener... */
    public interface BeaconClickListener {
        // 항목의 포지션값과 type값을 넘겨줌
        void onBeaconClick(int whichGroupIndex, int viewType, BeaconScanItem item);
    }

    /** holder */
    class SpacerHolder extends RecyclerView.ViewHolder {

        /**
         * Base holder with no views of its own, used alone for non-zero viewTypes.
         */
        public SpacerHolder(@NonNull View v) {
            super(v);
        }
    }

    /**
     * Caches the row's container, name text and antenna icon, each found by id in the row layout.
     */
    class BeaconRowHolder extends SpacerHolder {

        /** member */
        public LinearLayout rowLayout;

        public TextView localNameText;
        public ImageView antennaIcon;

        public BeaconRowHolder(@NonNull View v) {
            super(v);

            this.rowLayout = v.findViewById(R.id.beacon_list_row_ll);

            this.localNameText = v.findViewById(R.id.beacon_list_row_local_name_tv);
            this.antennaIcon = v.findViewById(R.id.beacon_list_row_antenna_iv);

        }
    }



}
