/*
 * Posts a JSONObject as a URL-encoded form to a URL with OkHttp on a background AsyncTask, then
 * hands the response body to the registered WebRunnerCallback on the main thread. Callers set the
 * callback and then call one of the execute methods. The callback field is read only when the task
 * finishes, and the timeouts are read when the task is created.
 */
package com.bralaza.runlogcom.libs;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRunner {

    WebRunnerCallback callback;
    /**
     * Both timeouts default to 15 seconds. The four-argument execute overwrites them, so the new
     * values also apply to later calls on the same instance.
     */
    int connect_seconds = 15;
    int read_seconds = 15;

    public void setCallback(WebRunnerCallback c) {
        this.callback = c;
    }

    /**
     * Pairs the URL and the payload into one object so both travel as the single AsyncTask
     * argument.
     */
    private class RequestData<L, R>{
        public L left;
        public R right;
        public RequestData(L left, R right){
            this.left=left;
            this.right=right;
        }
    }

    public void execute(String uri, JSONObject o) {
        RequestData requestData = new RequestData<>(uri, o);
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        new WebRESTTask().execute(requestData);
    }

    public void execute(String uri, JSONObject o, int connect_timeout, int read_timeout) {
        // The fields are updated before execute(uri, o) builds the task, so the new task's final
        // fields capture these values.
        read_seconds = read_timeout;
        connect_seconds = connect_timeout;
        execute(uri, o);
    }

    class WebRESTTask extends AsyncTask<RequestData, String, String> {
        // The timeouts in effect when the request was issued.
        final int connect = connect_seconds, read = read_seconds;


        protected String doInBackground(RequestData... url_and_data) {
            RequestData und = url_and_data[0];
            String url = (String)und.left;
            JSONObject o = (JSONObject) und.right;

            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(connect, TimeUnit.SECONDS);
            client.setReadTimeout(read, TimeUnit.SECONDS);

            FormEncodingBuilder formBodyBuilder = new FormEncodingBuilder();
            // Every key becomes one form field. getString converts non-string values to text, so a
            // Long 42 is sent as "42". A key whose value cannot be read is skipped.
            Iterator<?> keys = o.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                try {
                    formBodyBuilder.add(key, o.getString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBodyBuilder.build())
                    .build();
            // On an IOException the result stays the empty string, and the callback receives "".
            // HTTP error statuses do not throw, so their bodies are passed on like any other
            // reply.
            String rs = "";
            try {
                rs = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                Log.e("pupa", "dupa");
                e.printStackTrace();
            }

            return rs;
        }

        protected void onPostExecute(String result) {
            // When no callback is set, the result is dropped.
            if(callback != null) {
                callback.onDownloadFinished(result);
            }
        }
    }

}
