/*
 * Holds five boolean settings as data-binding ObservableFields that track AppSettings change
 * streams, plus setters that write to AppSettings. The setters never set the fields; a new value
 * reaches them only when a subscribed stream emits, and until then get() returns null.
 */
package ui.settings

import javax.inject.Inject
import androidx.databinding.ObservableField
import app.di2.Injector
import app.session.AppSettings
import com.bravaren.manycam.account.DisposableViewModel

class SettingsToggleViewModel : DisposableViewModel() {

	@Inject lateinit var mSettings: AppSettings

	private val firstOption = ObservableField<Boolean>()
	private val secondOption = ObservableField<Boolean>()
	private val thirdOption = ObservableField<Boolean>()
	private val fourthOption = ObservableField<Boolean>()
	private val fifthOption = ObservableField<Boolean>()

	init {
		// Injection has to finish before the subscriptions read the lateinit mSettings.
		Injector.inject(this)

		// Each set() notifies bound views, so binding layouts update as soon as a setting stream
		// emits.
		addDisposable(mSettings.autoPlayChanges.subscribe { firstOption.set(it) })

		addDisposable(mSettings.loopMovieChanges.subscribe { secondOption.set(it) })

		addDisposable(mSettings.mirrorFrontCameraChanges.subscribe { thirdOption.set(it) })

		addDisposable(mSettings.useH264HwAccelerationChanges.subscribe { fourthOption.set(it) })

		addDisposable(mSettings.useSimplifiedMediaPickerChanges.subscribe { fifthOption.set(it) })
	}

	fun getFirstOptionState(): ObservableField<Boolean> = firstOption

	fun getSecondOptionState(): ObservableField<Boolean> = secondOption

	fun getThirdOptionState(): ObservableField<Boolean> = thirdOption

	fun getFourthOptionState(): ObservableField<Boolean> = fourthOption

	fun getFifthOptionState(): ObservableField<Boolean> = fifthOption

	fun setFirstOption(state: Boolean) {
		mSettings.isUseSimplifiedMediaPicker = state
	}

	fun setSecondOption(state: Boolean) {
		mSettings.isLoopMovie = state
	}

	fun setThirdOption(state: Boolean) {
		mSettings.isAutoPlay = state
	}

	fun setFourthOption(state: Boolean) {
		mSettings.isUseH264HwAcceleration = state
	}

	fun setFifthOption(state: Boolean) {
		mSettings.isMirrorFrontCamera = state
	}

}
