/*
 * Lets a user contest one attendance record. onCreateView fills the screen from the two items
 * given to the constructor and builds the reason spinner. The attach button starts a file pick
 * from the activity, and the result comes back through handleResult. The send button posts the
 * reason, the cascade flag and the attachment's name to proObjectionReq.do. On success a dialog
 * closes the activity; on refusal the server's message shows as a toast.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_ObjectionCode.ObjectionReasonSpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An objection to one attendance record: a reason, an optional attached file, sent to the
 * customer's server.
 */
public class ObjectionFragment extends BaseBleFragment {

    /**
     * The request code of the file pick, whose result ObjectionActivity hands to handleResult.
     */
    public static final int ATTACH_REQUEST_CODE = 1818;

    /**
     * lectureItem supplies the lecture name and lno, and detailItem supplies cno, the week and the
     * date. Both must be set through the three-argument constructor before onCreateView runs.
     */
    private AttendanceLectureItem lectureItem;
    private AttendLectureViewingDetailItem detailItem;
    /**
     * Sent as cascade_yn: "Y" when true, "N" otherwise.
     */
    private boolean cascadeObjection;

    private Spinner reasonSpinner;
    private EditText reasonInput;
    private TextView attachText;
    /**
     * Null until a file is picked. Only its last path segment is sent, as attach_nm.
     */
    private Uri attachUri;

    public ObjectionFragment() {
    }

    public ObjectionFragment(AttendanceLectureItem lectureItem, AttendLectureViewingDetailItem detailItem, boolean cascadeObjection) {
        this.lectureItem = lectureItem;
        this.detailItem = detailItem;
        this.cascadeObjection = cascadeObjection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.objection_fragment, null);
        reasonSpinner = (Spinner) v.findViewById(R.id.objection_reason_spinner);
        reasonInput = (EditText) v.findViewById(R.id.objection_reason_et);
        attachText = (TextView) v.findViewById(R.id.objection_attach_tv);

        ((TextView) v.findViewById(R.id.objection_lecture_nm_tv)).setText(lectureItem.lectureName);
        ((TextView) v.findViewById(R.id.objection_record_tv)).setText(getString(R.string.objection_record_format,
                detailItem.weekNumber, detailItem.classNo, detailItem.attendDate));

        // Codes and names are paired by index. The loop runs over codes, so names must have at
        // least as many entries.
        String[] codes = getResources().getStringArray(R.array.objection_reason_codes);
        String[] names = getResources().getStringArray(R.array.objection_reason_names);
        ArrayList<ObjectionReasonSpinnerItem> reasons = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            reasons.add(new ObjectionReasonSpinnerItem(codes[i], names[i]));
        }
        reasonSpinner.setAdapter(new ObjectionReasonSpinnerAdapter(getContext(), android.R.layout.simple_spinner_item, reasons));

        v.findViewById(R.id.objection_attach_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                // The pick is started from the activity, not the fragment, so its result arrives
                // at the activity, which must forward it to handleResult.
                getActivity().startActivityForResult(pick, ATTACH_REQUEST_CODE);
            }
        });
        v.findViewById(R.id.objection_send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectionReasonSpinnerItem reason = (ObjectionReasonSpinnerItem) reasonSpinner.getSelectedItem();
                // No selection, or an entry with an empty code, counts as no reason: a toast is
                // shown and nothing is sent.
                if (reason == null || TextUtils.isEmpty(reason.code)) {
                    Toast.makeText(getContext(), getString(R.string.objection_reason_empty), Toast.LENGTH_SHORT).show();
                } else {
                    sendObjection(reason.code);
                }
            }
        });
        return v;
    }

    /**
     * Takes the file picked for ATTACH_REQUEST_CODE as the objection's attachment.
     */
    public void handleResult(Intent data) {
        // A pick that returns no data leaves any earlier attachment in place.
        if (data != null && data.getData() != null) {
            attachUri = data.getData();
            attachText.setText(attachUri.getLastPathSegment());
        }
    }

    private void sendObjection(final String reasonCode) {
        String url = LoginSession.getInstance().getCustomerUrl() + "/sacApp2/proObjectionReq.do";
        // The response is JSON with an int result and a string value; a result of 1 means the
        // objection was accepted.
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String value = object.optString("value");
                    if (object.optInt("result") == 1) {
                        // The dialog cannot be cancelled, so OK is the only way out, and OK
                        // finishes the activity.
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.success))
                                .setMessage(value)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().finish();
                                    }
                                }).show();
                    } else {
                        // On refusal, value is an error code; getErrorMessage turns it into
                        // localized text when a matching resource exists.
                        Toast.makeText(getContext(), AppUtil.getErrorMessage(value, getContext()), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON is only logged; the user sees no message.
                    AppLog.error("objection : " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout or an error status, gives the same network
                // error toast.
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the POST body, so the reason text and
                // attachment are read at that point, not when sendObjection starts.
                Map<String, String> params = new HashMap<>();
                params.put("token", LoginSession.getInstance().getLoginToken());
                params.put("lno", String.valueOf(lectureItem.lectureNo));
                // The record's classNo is already a string; lno and lecture_week start as ints and
                // are converted.
                params.put("cno", detailItem.classNo);
                params.put("lecture_week", String.valueOf(detailItem.weekNumber));
                params.put("reason_cd", reasonCode);
                params.put("reason", reasonInput.getText().toString());
                params.put("cascade_yn", cascadeObjection ? "Y" : "N");
                params.put("attach_nm", attachUri == null ? "" : attachUri.getLastPathSegment());
                params.put("locale", AppUtil.getLocale(getContext()));
                return params;
            }
        };
        // The policy is set before the request is queued, because the queue may dispatch it at
        // once.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }
}
