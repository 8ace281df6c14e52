/*
 * Maps the status string in a server JSON response to a constant and back, and gives a localized
 * message for each constant. parse reads result.status and passes it to fromString, which compares
 * it against each constant's toString wire form. An unknown status is never mapped to a default;
 * it throws instead.
 */
package com.bravaren.manycam.remote.webapi;

import android.content.res.Resources;

import com.bravaren.manycam.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public enum ApiStatus {
    Success,
    Error,
    AccessDenied,
    InvalidCommand,
    NotAuthorized,
    CyclicConnection,
    ChannelExpired,
    AuthExpired,
    ErrorToken;

    /**
     * Throws JSONException when result or its status is missing or is not of the expected type.
     */
    public static ApiStatus parse(JSONObject response) throws JSONException {
        String status = response.getJSONObject("result").getString("status");
        return fromString(status);
    }

    /**
     * Matching ignores case against the wire form, so "ACCESS_DENIED" and "access_denied" both
     * give AccessDenied. A null, empty or unlisted string throws RuntimeException, so callers must
     * be ready for an unchecked failure.
     */
    public static ApiStatus fromString(String status) {
        if (status == null || status.length() == 0) {
            throw new RuntimeException("Server returned null or empty status");
        }

        if (status.equalsIgnoreCase(Success.toString())) {
            return Success;
        }

        if (status.equalsIgnoreCase(Error.toString())) {
            return Error;
        }

        if (status.equalsIgnoreCase(AccessDenied.toString())) {
            return AccessDenied;
        }

        if (status.equalsIgnoreCase(InvalidCommand.toString())) {
            return InvalidCommand;
        }

        if (status.equalsIgnoreCase(NotAuthorized.toString())) {
            return NotAuthorized;
        }

        if (status.equalsIgnoreCase(CyclicConnection.toString())) {
            return CyclicConnection;
        }

        if (status.equalsIgnoreCase(ChannelExpired.toString())) {
            return ChannelExpired;
        }

        if (status.equalsIgnoreCase(AuthExpired.toString())) {
            return AuthExpired;
        }

        if (status.equalsIgnoreCase(ErrorToken.toString())) {
            return ErrorToken;
        }

        // Locale.US keeps the formatted message the same whatever the device locale is.
        throw new RuntimeException(String.format(Locale.US,"Server returned unknown status: '%s'", status));
    }

    /**
     * Each constant maps to a string resource, and Error shares the status_unknown text. Any
     * exception from the lookup, such as a missing resource, gives the fixed text "Unknown".
     */
    public String getMessage(Resources resources) {
        try {
            switch (this) {
                case Success:
                    return resources.getString(R.string.status_success);
                case Error:
                    return resources.getString(R.string.status_unknown);
                case AccessDenied:
                    return resources.getString(R.string.status_access_denied);
                case InvalidCommand:
                    return resources.getString(R.string.status_invalid_command);
                case NotAuthorized:
                    return resources.getString(R.string.status_not_authorized);
                case CyclicConnection:
                    return resources.getString(R.string.status_cyclic_connection);
                case ChannelExpired:
                    return resources.getString(R.string.status_channel_expired);
                case AuthExpired:
                    return resources.getString(R.string.status_auth_expired);
                case ErrorToken:
                    return resources.getString(R.string.status_error_token);
                // Taken only by a constant added without its own case.
                default:
                    return resources.getString(R.string.status_unknown);
            }
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Returns the lowercase wire form the server uses, e.g. CyclicConnection gives
     * "cyclic_connection". name() still gives the constant name, so valueOf cannot parse server
     * strings; fromString must be used.
     */
    @Override
    public String toString() {
        switch (this) {
            case Success:
                return "success";
            case Error:
                return "error";
            case AccessDenied:
                return "access_denied";
            case InvalidCommand:
                return "invalid_command";
            case NotAuthorized:
                return "not_authorized";
            case CyclicConnection:
                return "cyclic_connection";
            case ChannelExpired:
                return "channel_expired";
            case AuthExpired:
                return "auth_expired";
            case ErrorToken:
                return "error_token";
            default:
                return "unknown";
        }
    }
}
