/*
 * Contract for a streaming account tied to a Google sign-in account: sign-in and sign-out are
 * Completables and state comes as Observables. createIngestion is a Maybe, so callers must also
 * handle it finishing without a pair.
 */
package f7

import android.app.Activity
import app.functional.Optional
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable

/**
 * A streaming platform account: sign-in state, the signed-in account, and creation of a live
 * ingestion that answers (server URL, stream key).
 */
interface StreamAccountService {
    fun observeLoggedIn(): Observable<Boolean>

    fun observeAccount(): Observable<Optional<GoogleSignInAccount>>

    fun signIn(activity: Activity?): Completable

    fun signOut(): Completable

    fun createIngestion(title: String, description: String, privacy: String): Maybe<Pair<String, String>>

    fun setStreaming(streaming: Boolean)
}
