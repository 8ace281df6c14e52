/*
 * Base for the web API clients: it holds the injected context, connectivity and device info, and
 * provides the connectivity check, the request envelope and a blocking HTTPS JSON POST. Subclasses
 * call requireConnected, then buildRequest, then postJson, in that order. The constructor injects
 * fields before any subclass field initializer runs, and a static lock shared by all instances
 * lets only one postJson run at a time across every client.
 */
package app.webapi;

import android.content.Context;

import network.Connectivity;

import com.bravaren.manycam.R;
import com.bravaren.manycam.remote.webapi.NotConnectedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.inject.Inject;
import javax.net.ssl.HttpsURLConnection;

import app.contacts.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

import app.di2.Injector;

public abstract class WebApiClient {
    protected static String logTag = WebApi.class.getSimpleName();
    @Inject Context context;
    @Inject Connectivity connection;
    @Inject DeviceInfo clientInfo;

    /**
     * NotConnectedException must be unchecked, since this method declares no throws clause; its
     * message comes from the app's resources.
     */
    protected void requireConnected() {
        if (!connection.isConnected()) {
            throw new NotConnectedException(context.getString(R.string.err_not_connected));
        }
    }

    /**
     * Builds the envelope every request uses: access_token, command holding type and data, and
     * client from DeviceInfo.toJson. A null token becomes an empty string instead of being left
     * out.
     */
    protected JSONObject buildRequest(String token, String operationType, JSONObject request) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject command = new JSONObject();

        result.put("access_token", token == null ? "" : token);
        result.put("command", command);
        result.put("client", clientInfo.toJson());

        command.put("type", operationType);
        command.put("data", request);

        return result;
    }

    // Shared by all clients, so only one request is in flight at a time.
    private static final Lock requestLock = new ReentrantLock();

    /**
     * Injection happens here, before subclass field initializers, which is what lets subclasses
     * read context in their URL fields.
     */
    protected WebApiClient() {
        Injector.inject(this);
    }

    protected JSONObject postJson(String connectionUrl, JSONObject request) throws IOException, JSONException {
        HttpsURLConnection connection = null;
        // Taken before try, so the finally only unlocks a lock this call holds; it stays held for
        // the whole exchange, so a slow server delays every other client's call.
        requestLock.lock();

        try {
            URL url = new URL(connectionUrl);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setConnectTimeout(4000);
            connection.setReadTimeout(10000);
            // Asking for the output stream with doOutput set turns HttpURLConnection's default GET
            // into a POST.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            OutputStream outputStream = connection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(request.toString());
            writer.flush();
            writer.close();
            outputStream.close();

            connection.connect();
            int responseCode = connection.getResponseCode();

            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // throws an unchecked exception carrying the code.
            if (responseCode != 200) {
                throw new RuntimeException(this.context.getString(R.string.err_request_failed, responseCode));
            }

            // Decoded with the platform default charset, while the request body was written as
            // UTF-8.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder answer = new StringBuilder();
            String line;

            // readLine drops line breaks, so a multi-line reply is joined into one line before
            // parsing, which JSON text does not need.
            while ((line = reader.readLine()) != null) {
                answer.append(line);
            }

            JSONObject answerJson = new JSONObject(answer.toString());
            return answerJson;
        } finally {
            // Runs on every exit path, including exceptions, so a failed request never leaves the
            // shared lock held.
            requestLock.unlock();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
