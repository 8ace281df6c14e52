// Stand-in for the Facebook SDK (Facebook's login and Graph servers are not here): a login the user
// starts completes with a new access token for the permissions asked for, with no password asked;
// Graph requests go to the base URL in the app's string resource facebook_graph_url.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
