package co.zenvavia.survey;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HttpApi call off the main thread and hands the body to the calling activity's
 * onHttpResponseReceived, on the main thread, under the request type it was built with.
 */
public class SendHttpRequestTask extends AsyncTask<HttpApi, Void, String> {
    private final Activity callerActivity;
    private final String requestType;

    public SendHttpRequestTask(Activity callerActivity, String requestType) {
        this.callerActivity = callerActivity;
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(HttpApi... httpApis) {
        HttpApi httpApi = httpApis[0];

        // The callers have already URI-encoded most values, so they go as given. A null value
        // goes as empty.
        StringBuilder parameters = new StringBuilder();
        for (Map.Entry<String, String> parameter : httpApi.getParameters().entrySet()) {
            if (parameters.length() > 0) {
                parameters.append('&');
            }
            parameters.append(parameter.getKey()).append('=').append(parameter.getValue() == null ? "" : parameter.getValue());
        }

        try {
            boolean isPost = httpApi.getMethod() == HttpApi.POST;
            URL url = new URL(isPost ? httpApi.getUrl() : httpApi.getUrl() + "?" + parameters);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (isPost) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(parameters.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return getErrorResponse(responseCode, connection.getResponseMessage());
            }
            try (InputStream inputStream = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = inputStream.read(buffer)) != -1; ) {
                    body.write(buffer, 0, count);
                }
                return body.toString("UTF-8");
            }
        } catch (Exception e) {
            // No reply at all: -1, as HttpURLConnection reports a reply that is not HTTP
            Log.d(getClass().getSimpleName(), "No reply from " + httpApi.getUrl() + ": " + e);
            return getErrorResponse(-1, e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(String response) {
        ((OnHttpResponseReceived) callerActivity).onHttpResponseReceived(requestType, response);
    }

    // The callers parseInt the code, so it goes as decimal text
    private static String getErrorResponse(int responseCode, String responseMessage) {
        try {
            return new JSONObject()
                    .put("httpErrorResponseCode", String.valueOf(responseCode))
                    .put("httpErrorResponseMessage", responseMessage == null ? "" : responseMessage)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
