/*
 * Exposes two connection settings from AppSettings as LiveData and writes changes straight back to
 * AppSettings. The LiveData change only when the settings' change streams emit, not when a setter
 * is called.
 */
package ui.settings

import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.di2.Injector
import app.session.AppSettings
import com.bravaren.manycam.account.DisposableViewModel

class ConnectionSettingsViewModel : DisposableViewModel() {

	@Inject lateinit var mSettings : AppSettings

	private val requireConfirmRequests = MutableLiveData<Boolean>()

	private val receiveVcNotifications = MutableLiveData<Boolean>()

	init {
		// Must run before the subscriptions below, since mSettings is lateinit and reading it
		// earlier throws.
		Injector.inject(this)

		addDisposable(mSettings.requireConfirmRequestsChanges.subscribe {
			requireConfirmRequests.value = it
		})

		addDisposable(mSettings.receiveCallsInBackgroundChanges.subscribe {
			receiveVcNotifications.value = it
		})
	}

	fun getReceiveVcNotifications(): LiveData<Boolean> = receiveVcNotifications

	fun getRequireConfirmRequests(): LiveData<Boolean> = requireConfirmRequests

	fun setReceiveVcNotifications(b: Boolean) {
		mSettings.isReceiveCallsInBackground = b
	}

	fun setRequireConfirmRequests(b: Boolean) {
		mSettings.isRequireConfirmRequests = b
	}
}
