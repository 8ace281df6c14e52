package app.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.t_2
import app.contacts.AccountManager
import app.contacts.OperationResult
import app.di2.Injector
import com.facebook.a_2
import com.bravaren.manycam.account.DisposableViewModel
import g7.k_2

/**
 * Exposes the account's loaded state as LiveData and wraps account linking calls for the UI.
 */
class SocialLoginViewModel : DisposableViewModel() {

    lateinit var account : AccountManager

    private val connectionState = t_2<Boolean>()
    val connectionStateStream : LiveData<Boolean> get() = connectionState

    init {
        Injector.inject(this)
        // Subscription is registered with the base class so it is disposed together with the view
        // model.
        addDisposable(account.userStateStream.B {
            connectionState.m(it.isLoaded(true))
        })
    }

    /**
     * Each call starts a fresh request per subscriber; results and errors are forwarded unchanged.
     */
    fun connectNetwork(network: String): k_2<OperationResult> {
        return k_2.d { em ->
            account.linkNetworkTokenAsync(network).k({
                em.onSuccess(it)
            }, {
                em.a(it)
            })
        }
    }

    /**
     * Sends the token's m() value together with e()'s time as a number for verification.
     */
    fun linkToken(token: a_2): k_2<OperationResult> {
        return k_2.d { em ->
            account.sendVerificationAsync(token.m(),
                    token.e().time).k({
                em.onSuccess(it)
            }, {
                em.a(it)
            })
        }
    }
}
