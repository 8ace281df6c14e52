// Stand-in for the Facebook SDK (Facebook's login and Graph servers are not here): a login the user
// starts completes with a new access token for the permissions asked for, with no password asked;
// Graph requests go to the base URL in the app's string resource facebook_graph_url.
package com.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Sends the request on its own thread; the callback hears the answer on the main thread. */
    public void executeAsync() {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                main.post(() -> callback.onCompleted(response));
            }
        }).start();
    }

    private GraphResponse execute() {
        try {
            // the parameters and the token: the query of a GET, the form body of a POST
            Uri.Builder query = new Uri.Builder();
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    query.appendQueryParameter(key, String.valueOf(parameters.get(key)));
                }
            }
            if (accessToken != null) {
                query.appendQueryParameter("access_token", accessToken.getToken());
            }
            String fields = query.build().getEncodedQuery();
            Context context = FacebookSdk.getApplicationContext();
            String base = context.getString(context.getResources().getIdentifier("facebook_graph_url", "string", context.getPackageName()));
            boolean post = httpMethod == HttpMethod.POST;
            // No Graph API version is put before graphPath, as the SDK does; the path is appended
            // to the base exactly as given.
            URL url = new URL(base + graphPath + (!post && fields != null ? "?" + fields : ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((fields != null ? fields : "").getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            JSONObject error = answer.optJSONObject("error");
            if (error != null) {
                return new GraphResponse(null, new FacebookRequestError(
                        error.optInt("code", FacebookRequestError.INVALID_ERROR_CODE), error.optString("message")));
            }
            return new GraphResponse(answer, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(FacebookRequestError.INVALID_ERROR_CODE, String.valueOf(e.getMessage())));
        }
    }
}
