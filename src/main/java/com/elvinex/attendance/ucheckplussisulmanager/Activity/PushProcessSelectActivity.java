/*
 * Lets the user choose how to handle a push that carries links: do nothing, start the app through
 * IntroActivity, or open one of the URLs from the URLS extra. The choices are shown in one dialog,
 * and every path ends by finishing this activity. A push without URLs goes straight to the app
 * start.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.AppUtil;

public class PushProcessSelectActivity extends AppCompatActivity {
    private String[] urls;
    private AlertDialog selectDialog;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls = null;
        selectDialog = null;
        context = this;
        setContentView(R.layout.push_process_select_activity);

        urls = getIntent().getStringArrayExtra("URLS");
        if(urls == null || urls.length == 0) {
            goToIntro();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(context.getString(R.string.push_select_action));

            // Two fixed actions come first, so URL i lands at index i + 2. Example: with three
            // URLs the array has five entries, and index 4 holds urls[2].
            final String[] choices = new String[urls.length + 2];
            choices[0] = context.getString(R.string.push_action_do_nothing);
            choices[1] = context.getString(R.string.push_action_start_app);
            for( int i = 2 ; i < urls.length + 2 ; i++ ) {
                choices[i] = urls[i-2];
            }

            builder.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped index in choices: 0 and 1 are the fixed actions, and 2
                    // and up are links, so choices[which] is the URL itself.
                    if(which == 0) {
                        //do nothing push
                        finish();
                    } else if(which == 1) {
                        //start app
                        goToIntro();
                    } else {
                        //open url
                        AppUtil.openUrl(context, choices[which]);
                    }

                    // Dismisses the dialog before finishing, whichever choice was made.
                    if(selectDialog != null && selectDialog.isShowing()) {
                        selectDialog.dismiss();
                    }
                    finish();
                }
            });

            selectDialog = builder.create();
            // Cancelling the dialog, such as with Back, also finishes without acting on the push.
            selectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(selectDialog != null && selectDialog.isShowing()) {
                        selectDialog.dismiss();
                    }
                    finish();
                }
            });
            if(!isFinishing()) {
                selectDialog.show();
            }
        }
    }

    private void goToIntro() {
        Intent mainIntent = new Intent(context, IntroActivity.class);
        // NEW_TASK with CLEAR_TASK removes any existing activities of the task, so IntroActivity
        // starts as the new root.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainIntent);
        finish();
    }
}
