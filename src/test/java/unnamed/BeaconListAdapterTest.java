/*
 * Checks BeaconListAdapter by creating a holder and binding items into it directly, with no
 * RecyclerView around them. The first test covers the masked name with its signal, the signal icon
 * and the click listener; the second binds three beacons into one holder in turn, so any text or
 * icon left from an earlier beacon would show.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplussisulmanager.AppTest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_BeaconScan.BeaconScanItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_BeaconScan.BeaconScanListItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class BeaconListAdapterTest extends AppTest {

    @Test
    public void aRowShowsTheMaskedNameWithItsSignalAndReportsItsClick() {
        BeaconScanListItem beacon = new BeaconScanListItem();
        beacon.localName = "PTP_A1B2C3D4E5F6";
        beacon.rssi = "-70";
        ArrayList<BeaconScanItem> items = new ArrayList<>();
        items.add(beacon);
        BeaconListAdapter adapter = new BeaconListAdapter(items, app);
        final BeaconScanItem[] clicked = new BeaconScanItem[1];
        // A one-slot array holds the clicked item, since a lambda cannot assign a local variable.
        adapter.setListener((position, viewType, item) -> clicked[0] = item);

        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        // All but the last three characters are starred: the 16-character name gives 13 stars and
        // "5F6", then the rssi as " (-70dBm)".
        assertEquals("*************5F6 (-70dBm)", ((TextView) row.itemView.findViewById(R.id.beacon_list_row_local_name_tv)).getText().toString());
        ImageView antenna = row.itemView.findViewById(R.id.beacon_list_row_antenna_iv);
        // An rssi of -70 picks the medium signal drawable.
        assertEquals(R.drawable.ic_signal_medium, shadowOf(antenna.getDrawable()).getCreatedFromResId());

        row.itemView.findViewById(R.id.beacon_list_row_ll).performClick();
        assertEquals(beacon, clicked[0]);
    }

    @Test
    public void aRecycledRowShowsNothingOfTheBeaconBefore() {
        BeaconScanListItem named = new BeaconScanListItem();
        named.localName = "PTP_A1B2C3D4E5F6";
        named.rssi = "-70";
        BeaconScanListItem unnamed = new BeaconScanListItem();
        unnamed.localName = "";
        unnamed.rssi = "-80";
        BeaconScanListItem noSignal = new BeaconScanListItem();
        noSignal.localName = "ROOM205";
        noSignal.rssi = "";
        ArrayList<BeaconScanItem> items = new ArrayList<>(Arrays.asList(named, unnamed, noSignal));
        BeaconListAdapter adapter = new BeaconListAdapter(items, app);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        TextView name = row.itemView.findViewById(R.id.beacon_list_row_local_name_tv);

        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // An empty name leaves only the signal part, with its leading space.
        assertEquals(" (-80dBm)", name.getText().toString());
        adapter.onBindViewHolder(row, 2);
        // An empty rssi drops the signal part: "ROOM205" has 7 characters, giving 4 stars and
        // "205".
        assertEquals("****205", name.getText().toString());
        // With no rssi the antenna must lose the drawable the first bind gave it.
        assertNull(((ImageView) row.itemView.findViewById(R.id.beacon_list_row_antenna_iv)).getDrawable());
    }
}
