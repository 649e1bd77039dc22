/*
 * Loads one policy article in the background and shows its HTML content in a scrolling text view.
 * onCreate sets up scrolling and starts ShowPolicyTask. doInBackground returns the response body,
 * or null on a non-success status or an IOException. onPostExecute reads params.content and
 * renders it with Html.fromHtml, or shows a network error text when it gets null.
 */
package com.mellenor.tplayer.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.mellenor.tplayer.R;
import com.mellenor.tplayer.activity.base.BaseActivity;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PolicyActivity extends BaseActivity {
    private static final String TAG = "PolicyActivity";

    private TextView txtPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        txtPolicy = findViewById(R.id.txtPolicy);
        txtPolicy.setVerticalScrollBarEnabled(true);
        // The TextView scrolls by itself only with a movement method set; it has no ScrollView
        // around it.
        txtPolicy.setMovementMethod(ScrollingMovementMethod.getInstance());
        new ShowPolicyTask().execute("https://www.player-service.example/mapi/article/read?id=" + "1111719256313036800");
    }

    class ShowPolicyTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.player-service.example/mapi/article/read?id="+"1111719256313036800")
                    .build();
            // try-with-resources closes the response, so the body is read to a string inside the
            // block first.
            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    return response.body().string();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null covers both a non-success status and an IOException; onPostExecute turns it
            // into the error text.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null) {
                try {
                    JSONObject obj = new JSONObject(s);
                    String content = obj.getJSONObject("params").getString("content");
                    // A missing params or content key throws JSONException, which is printed, and
                    // the text view keeps its current text.
                    txtPolicy.setText(Html.fromHtml(content));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                txtPolicy.setText("读取内容失败,请检查网络后再试");
            }
        }
    }
}
