/*
 * Shows a license purchase dialog bound to the activity-scoped PurchaseViewModel. Its buttons
 * close the dialog by navigating up, start a purchase with the hosting activity, or open the login
 * destination. The dialog window is made transparent and placed at the bottom of the screen.
 */
package com.bravaren.manycam.ui.activity.start.license

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.activityViewModels
import databinding.PurchaseLicenseBinding
import navhelpers.NavActions
import com.bravaren.manycam.R
import purchasemodel.PurchaseViewModel
import navigation.NavControllerProvider

class PurchaseDialogFragment : AppCompatDialogFragment(R.layout.purchase_license_dialog) {
     private val viewModel: PurchaseViewModel by activityViewModels()

     private lateinit var binding: PurchaseLicenseBinding

     private fun onCloseClick(v: View) {
          NavControllerProvider.findNavController(this).navigateUp()
     }

     private fun onPurchaseClick(v: View) {
          viewModel.purchase(requireActivity())
     }

     private fun onLoginClick(v: View) {
          NavActions.navigate(NavControllerProvider.findNavController(this), R.id.action_open_login_from_license)
     }

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
          binding = PurchaseLicenseBinding.bind(view)
          // Hands the view model to the binding so layout expressions can read its state.
          binding.setViewModel(viewModel)

          binding.buttonClose.setOnClickListener(this::onCloseClick)
          binding.buttonPurchase.setOnClickListener(this::onPurchaseClick)
          binding.buttonLogin.setOnClickListener(this::onLoginClick)

          // Both dialog and window can be null, in which case the styling is skipped.
          dialog?.window?.let {
               it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
               val params = it.attributes
               params.gravity = Gravity.BOTTOM
               // verticalMargin is a fraction of the screen height, so 0.02f lifts the dialog 2%
               // above the bottom edge.
               params.verticalMargin = 0.02f
               it.attributes = params
          }
     }
}
