// Stand-in for Google sign-in in Play services (neither Play services nor Google's servers are here):
// no account is ever signed in.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
