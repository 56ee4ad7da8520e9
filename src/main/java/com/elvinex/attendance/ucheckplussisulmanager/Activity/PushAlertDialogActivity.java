/*
 * Shows a push notification as a dialog-style screen with a title and message from the TITLE and
 * MESSAGE extras. When the URLS extra holds any entries, it also shows a tappable list of those
 * links. Tapping a link opens it through AppUtil.openUrl and closes the screen; the confirm button
 * just closes it.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.AppUtil;

public class PushAlertDialogActivity extends AppCompatActivity {
    private TextView titleView;
    private TextView messageView;
    private Button confirmButton;
    private Context context;

    /**
     * Kept as a field because the item click listener looks up the tapped entry by position.
     */
    private String[] urls;
    private ListView urlListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        String title = getIntent().getStringExtra("TITLE");
        String message = getIntent().getStringExtra("MESSAGE");
        urls = getIntent().getStringArrayExtra("URLS");
        setContentView(R.layout.push_alert_dialog_activity);

        titleView = findViewById(R.id.popup_title_tv);
        messageView = findViewById(R.id.popup_message_tv);
        confirmButton = findViewById(R.id.popup_confirm_btn);
        urlListView = findViewById(R.id.popup_listview);

        titleView.setText(title);
        messageView.setText(message);
        // A null or empty URL array hides the list entirely, leaving only the title, message and
        // confirm button.
        if(urls != null && urls.length > 0) {
            urlListView.setVisibility(View.VISIBLE);
            ArrayAdapter<String> urlAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, urls) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Reuses the default single-line row from the superclass and only restyles it:
                    // primary colour, 14 sp text, centred.
                    final TextView text = (TextView)super.getView(position, convertView, parent);
                    text.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    text.setGravity(Gravity.CENTER);
                    return text;
                }
            };
            urlListView.setAdapter(urlAdapter);
            urlListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same urls array the adapter was built from, so it
                    // selects exactly the tapped link.
                    AppUtil.openUrl(context, urls[position]);
                    finish();
                }
            });

        } else {
            urlListView.setVisibility(View.GONE);
        }

        // The confirm button closes the screen without opening any link.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
