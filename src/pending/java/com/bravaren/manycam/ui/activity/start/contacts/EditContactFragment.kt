/*
 * Edits a contact's display name. On view creation it asks the activity-scoped ContactViewModel to
 * load the contact whose id comes from the fragment arguments, then fills a read-only identifier
 * field and an editable name field each time the observed contact changes. Pressing done checks
 * the name and subscribes to the view model's save call on the main thread. A success navigates
 * up, while an error result or thrown error shows a toast. setLoading toggles the flag, progress
 * bar and click-swallowing mask together, and onPause disposes any pending save.
 */
package com.bravaren.manycam.ui.activity.start.contacts

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.bravaren.manycam.R
import com.bravaren.manycam.ui.controls.ToastHelper
import com.bravaren.manycam.ui.widgets.InputField
import contactdata.ContactDetails
import api.ApiResult
import contactmodel.ContactViewModel
import schedulers.SchedulerProvider
import disposables.Disposable
import navigation.NavControllerProvider

class EditContactFragment : Fragment(R.layout.edit_contact_fragment_layout) {
     /**
      * Scoped to the activity, so the loaded contact is shared with other fragments of the same
      * activity.
      */
     private val viewModel: ContactViewModel by activityViewModels()

     /**
      * Kept so onPause can dispose an in-flight save; each new save overwrites it.
      */
     private var saveDisposable: Disposable? = null

     private lateinit var contactIdentifier: InputField
     private lateinit var nameField: InputField
     private lateinit var progressBar: ProgressBar
     private lateinit var mask: View

     private var loading: Boolean = false

     private fun clearFieldErrors() {
          contactIdentifier.clearError()
          nameField.clearError()
     }

     private fun navigateBack() {
          setLoading(false)
          NavControllerProvider.findNavController(this).navigateUp()
     }

     private fun saveContact() {
          val name = nameField.text()
          // An empty name stops here with a field error and no request, so loading is never shown
          // for invalid input.
          if (TextUtils.isEmpty(name)) {
               nameField.setError(this.getString(R.string.err_contact_name_empty))
               return
          }

          setLoading(true)
          // The callbacks touch views and navigation, hence the switch to the main thread before
          // subscribe.
          saveDisposable = viewModel.saveContactName(name)
               .observeOn(SchedulerProvider.mainThread())
               .subscribe(this::onSaveResult, this::onSaveError)
     }

     private fun onSaveResult(res: ApiResult) {
          setLoading(false)
          if (res.isSuccess()) {
               navigateBack()
          } else if (res.isError() && res.data().containsKey("message")) {
               ToastHelper.show(context, res.data()["message"]?.toString())
          }
     }

     private fun onSaveError(e: Throwable) {
          setLoading(false)
          ToastHelper.show(context, e.localizedMessage)
     }

     private fun onBackClick(v: View) {
          navigateBack()
     }

     private fun onDoneClick(v: View) {
          saveContact()
     }

     private fun onRootClick(v: View) {
          clearFieldErrors()
     }

     // Swallows clicks so they don't reach the views under the mask
     private fun onMaskClick(v: View) {

     }

     private fun onContactLoaded(res: ContactDetails?) {
          populateFields(res)
     }

     /**
      * The mask and progress bar share visibility, so while a save runs, taps land on the empty
      * onMaskClick instead of the form.
      */
     private fun setLoading(loading: Boolean) {
          this.loading = loading
          progressBar.visibility = if (loading) View.VISIBLE else View.GONE
          mask.visibility = if (loading) View.VISIBLE else View.GONE
     }

     private fun populateFields(contact: ContactDetails?) {
          // A null contact, such as before loading completes, clears both fields.
          nameField.setText(contact?.name() ?: "")
          if (contact != null) {
               // The username wins when present. With an empty userName the title switches to
               // email address and the email is shown.
               if (!TextUtils.isEmpty(contact.userName())) {
                    contactIdentifier.setTitle(R.string.fld_title_user_name)
                    contactIdentifier.setText(contact.userName())
               } else {
                    contactIdentifier.setTitle(R.string.fld_title_email_address)
                    contactIdentifier.setText(contact.email())
               }
          } else {
               contactIdentifier.setText("")
          }
          // Re-applied on every update so the identifier always stays read-only.
          contactIdentifier.setEditable(false)
     }

     override fun onPause() {
          super.onPause()
          // Hiding loading and disposing the save here means a result arriving after pause won't
          // navigate or toast.
          setLoading(false)
          saveDisposable?.dispose()
     }

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
          // If the arguments or the key are missing, the id falls back to 0, which is still passed
          // to loadContact.
          val contactId = arguments?.getInt("contact_id", 0) ?: 0

          viewModel.loadContact(contactId)

          view.findViewById<View>(R.id.button_back).setOnClickListener(this::onBackClick)
          view.findViewById<View>(R.id.button_done).setOnClickListener(this::onDoneClick)
          // Tapping the background clears any validation error shown on the fields.
          view.setOnClickListener(this::onRootClick)

          val activity = requireActivity()

          contactIdentifier = InputField(activity, view.findViewById(R.id.contact_identifier), R.string.fld_title_user_name)
          contactIdentifier.setEditable(false)

          nameField = InputField(requireActivity(), view.findViewById(R.id.contact_name), R.string.fld_title_contact_name)

          progressBar = view.findViewById(R.id.progress_bar)
          mask = view.findViewById(R.id.mask)
          mask.setOnClickListener(this::onMaskClick)

          // Must stay after the field setup, because an already-held contact may be delivered at
          // once and populateFields needs the lateinit fields.
          viewModel.contact().observe(viewLifecycleOwner, this::onContactLoaded)
     }
}
