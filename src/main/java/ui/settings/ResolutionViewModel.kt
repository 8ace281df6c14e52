/*
 * Mirrors the output resolution setting as LiveData. setResolution writes to AppSettings, and the
 * LiveData updates only from the change stream.
 */
package ui.settings

import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.di2.Injector
import app.media.Size2
import app.session.AppSettings
import com.bravaren.manycam.account.DisposableViewModel

class ResolutionViewModel : DisposableViewModel() {

	@Inject lateinit var mSettings : AppSettings

	private val resolution = MutableLiveData<Size2>()

	init {
		Injector.inject(this)

		addDisposable(mSettings.outputResolutionChanges.subscribe {
			resolution.value = it
		})
	}

	/**
	 * The parameter shadows the field, so the current value is read through getResolution();
	 * before the first emission that value is null and this returns false.
	 */
	fun isCurrentResolution(resolution: Size2) = resolution == getResolution().value

	fun getResolution(): LiveData<Size2> = resolution

	fun setResolution(resolution: Size2) {
		mSettings.outputResolution = resolution
	}
}
