/*
 * Sends two kinds of form POST requests through one Volley queue built from the given Context:
 * registering a push token with the server and reporting that a notice push arrived. Both requests
 * share a retry policy with a 10000 ms timeout. registerGcmId records the outcome in the default
 * SharedPreferences flag sentTokenToServer and, on success, saves the token in UserDataStore,
 * while sendNotifyFeedback only logs the server's result code.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushNotifier {

    private Context context;
    /**
     * Initial per-attempt timeout in milliseconds for DefaultRetryPolicy; Volley's default retry
     * count and backoff multiplier govern any further attempts.
     */
    protected final int timeoutMs = 10000;
    protected RequestQueue requestQueue;
    protected RetryPolicy retryPolicy;

    public PushNotifier(Context context){
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        // Both requests below use it, so it is made here rather than in registerGcmId.
        retryPolicy = new DefaultRetryPolicy(
                timeoutMs,// 10초입니당.
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * Posts token, locale and gcm_id to serverUrl plus the setGcmId.do path and reads the integer
     * result field of the JSON reply. The request runs asynchronously, so the flag and the saved
     * token change only once a callback fires.
     */
    public void registerGcmId(String serverUrl, final String token, final String gcmId){

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        StringRequest request = new StringRequest(Request.Method.POST, serverUrl + "/sacApp2/setGcmId.do", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject json = new JSONObject(response);
                    // optInt yields 0 when result is missing or not numeric, so such a reply is
                    // handled like failure code 0.
                    int result = json.optInt("result");
                    switch(result){
                        // Codes 0 and 2 both mark the token as not sent; any code other than 0, 1
                        // or 2 matches no case and leaves the flag as it was.
                        case 0:
                        case 2:
                            preferences.edit().putBoolean("sentTokenToServer", false).apply();
                            break;
                        case 1:
                            // The token is saved before the flag is set, so a reader that sees
                            // sentTokenToServer true also finds the matching token in
                            // UserDataStore.
                            UserDataStore.getInstance(context).setServerSavedGcmToken(gcmId);
                            preferences.edit().putBoolean("sentTokenToServer", true).apply();
                            break;
                    }
                }catch(Exception e){
                    // An unparsable reply counts as a failed registration, the same as a network
                    // error in onErrorResponse below.
                    preferences.edit().putBoolean("sentTokenToServer", false).apply();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                preferences.edit().putBoolean("sentTokenToServer", false).apply();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("token", token);
                params.put("gubun", "");
                params.put("locale", AppUtil.getLocale(context));
                params.put("gcm_id", gcmId);
                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    /**
     * Reports a received notice to targetUrl with notify_no, locale and gcm_id. The result is only
     * logged; parse errors and network errors are swallowed, and nothing stored changes.
     */
    public void sendNotifyFeedback(String targetUrl, final String notifyNo, final String gcmId){

        StringRequest request = new StringRequest(Request.Method.POST, targetUrl + "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject json = new JSONObject(response);
                    int result = json.optInt("result");
                    // A missing result field reads as 0 and is logged as a failure, while codes
                    // outside 0 to 2 log nothing.
                    switch(result){
                        case 0 : AppLog.error("[오류] 공지푸시 피드백 전송 실패, 0" ); break;
                        case 1 : AppLog.debug("공지푸시 피드백 전송 성공 : " + gcmId) ; break;
                        case 2 : AppLog.error("[오류] 공지푸시 피드백 전송 실패, 2" ); break;
                    }
                }catch(Exception e){

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("notify_no", notifyNo);
                params.put("locale", AppUtil.getLocale(context));
                params.put("gcm_id", gcmId);
                return params;
            }
        };

        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);

    }
}
