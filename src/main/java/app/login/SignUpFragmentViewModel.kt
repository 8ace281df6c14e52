/*
 * Wraps account registration in a Single for the sign-up screen: each subscription calls
 * registerAsync and forwards its result or error to the emitter.
 */
package app.login

import app.contacts.AccountManager
import app.contacts.OperationResult
import app.di2.Injector
import com.bravaren.manycam.account.DisposableViewModel
import io.reactivex.Single
import javax.inject.Inject

class SignUpFragmentViewModel : DisposableViewModel() {
    @Inject
    internal lateinit var account: AccountManager

    init {
        Injector.injectSignUpViewModel(this)
    }

    fun signUp(userName: String, password: String, keepMeUpdated: Boolean): Single<OperationResult> {
        return Single.create<OperationResult> { emitter ->
            account.registerAsync(userName, password, keepMeUpdated)
                .subscribe({ result -> emitter.onSuccess(result) }, { error -> emitter.tryOnError(error) })
        }
    }
}
