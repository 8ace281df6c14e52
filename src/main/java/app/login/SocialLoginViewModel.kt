/*
 * Exposes the account's signed-in state as LiveData and wraps the account manager's
 * network-linking and token-verification calls as Singles. The user-state subscription starts at
 * construction and is registered through addDisposable.
 */
package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.contacts.AccountManager
import app.contacts.OperationResult
import app.di2.Injector
import com.facebook.AccessToken
import com.bravaren.manycam.account.DisposableViewModel
import io.reactivex.Single
import javax.inject.Inject

class SocialLoginViewModel : DisposableViewModel() {

    @Inject
    lateinit var account : AccountManager

    private val loggedIn = MutableLiveData<Boolean>()
    val loggedInStream : LiveData<Boolean> get() = loggedIn

    init {
        Injector.inject(this)
        // postValue lets the stream emit from any thread; an empty user state is reported as true.
        addDisposable(account.userStateStream.subscribe {
            loggedIn.postValue(it.orElse(true))
        })
    }

    fun connectNetwork(network: String): Single<OperationResult> {
        return Single.create { em ->
            account.linkNetworkTokenAsync(network).subscribe({
                em.onSuccess(it)
            }, {
                // As in linkToken, tryOnError keeps an error that arrives after disposal out of
                // RxJava's global handler.
                em.tryOnError(it)
            })
        }
    }

    /**
     * Sends the token text together with its expiry time in milliseconds for verification.
     */
    fun linkToken(token: AccessToken): Single<OperationResult> {
        return Single.create { em ->
            account.sendVerificationAsync(token.token,
                    token.expires.time).subscribe({
                em.onSuccess(it)
            }, {
                em.tryOnError(it)
            })
        }
    }
}
