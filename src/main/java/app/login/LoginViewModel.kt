/*
 * Holds sign-in state that outlives the login screen's view. It keeps the last entered username in
 * SharedPreferences and wraps the account manager's asynchronous sign-in in a Single.
 */
package app.login

import android.content.SharedPreferences
import app.contacts.AccountManager
import app.contacts.OperationResult
import app.di2.Injector
import com.bravaren.manycam.account.DisposableViewModel
import io.reactivex.Single
import javax.inject.Inject

class LoginViewModel : DisposableViewModel() {

    @Inject
    lateinit var preferences : SharedPreferences
    @Inject
    lateinit var account : AccountManager

    init {
        Injector.inject(this)
    }

    fun getLastUserName(): String? {
        return preferences.getString(LAST_ENTERED_USER_NAME_KEY, null)
    }

    fun saveLastUserName(name: String?) {
        // apply writes asynchronously; a null name removes the key, so getLastUserName then
        // returns null.
        preferences.edit().putString(LAST_ENTERED_USER_NAME_KEY, name).apply()
    }

    fun login(username: String, password: String): Single<OperationResult> {
        return Single.create { em ->
            account.signInAsync(username, password).subscribe({
                em.onSuccess(it)
            }, {
                // If the subscriber has already disposed, tryOnError drops the error instead of
                // passing it to RxJava's global error handler.
                em.tryOnError(it)
            })
        }
    }

    companion object {
        private const val LAST_ENTERED_USER_NAME_KEY = "last_entered_user_name"
    }
}
