/*
 * Tracks whether the pro license in-app product is owned, and exposes its price and purchase flow
 * through Google Play Billing. Construction injects dependencies, creates both observable states
 * and then connects. A successful connection queries owned purchases and product details. Purchase
 * updates acknowledge new purchases and then query purchases again, so premium turns true only
 * after acknowledgement succeeds. Callers observe premiumFlow or read isPremium and proPrice.
 */
package app.contacts

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import app.di2.Injector
import app.logging.LoggerFacade
import app.media.ErrorHandler
import app.media.ObservableValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.bravaren.manycam.R
import app.functional.Optional
import io.reactivex.Observable
import javax.inject.Inject

private const val TAG = "ManyCamBillingImpl"
private const val PRO_LICENSE_SKU = "com.bravaren.manycam.pro_license"

class ManyCamBilling(context: Context) : PurchasesUpdatedListener {
	@Inject
	lateinit var mGlobalErrorHandler: ErrorHandler

	@Inject
	lateinit var mRes: Resources

	/**
	 * Registers this object as the purchases listener, so results of launchBillingFlow arrive in
	 * onPurchasesUpdated.
	 */
	private val billingClient: BillingClient =
		BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

	val premiumFlow: Observable<Boolean>
		get() = premiumState.asFlow()
	/**
	 * Both states are assigned in init, which runs after billingClient is built.
	 */
	private val premiumState: ObservableValue<Boolean>
	private val skuDetailsState: ObservableValue<Optional<SkuDetails>>

	private fun queryPurchases() {
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
			{ result: BillingResult, purchases: List<Purchase> ->
				if (result.responseCode == BillingClient.BillingResponseCode.OK) {
					// Only acknowledged purchases of the pro SKU count, so a bought but
					// unacknowledged purchase leaves premium false.
					val proPurchase = purchases.firstOrNull { purchase: Purchase ->
						purchase.skus.contains(PRO_LICENSE_SKU) && purchase.isAcknowledged
					}
					premiumState.set(proPurchase != null)
					querySkuDetails()
				}
			})
	}

	private fun querySkuDetails() {
		val productIdList: MutableList<String> = ArrayList()
		productIdList.add(PRO_LICENSE_SKU)
		val params = SkuDetailsParams.newBuilder()
		params.setSkusList(productIdList).setType(BillingClient.SkuType.INAPP)
		billingClient.querySkuDetailsAsync(
			params.build()
		) { billingResult: BillingResult, skuDetailsList: List<SkuDetails>? ->
			if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
				val details =
					skuDetailsList?.firstOrNull { skuDetails: SkuDetails -> skuDetails.sku == PRO_LICENSE_SKU }
				// An OK reply that lacks the pro SKU clears the details, which makes proPrice
				// empty and launchPurchaseFlow do nothing.
				skuDetailsState.set(if (details != null) Optional.of(details) else Optional.empty())
			}
		}
	}

	override fun onPurchasesUpdated(
		billingResult: BillingResult,
		purchases: List<Purchase>?
	) {
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
			purchases != null
		) {
			for (purchase in purchases) {
				if (purchase.purchaseState == 1 ) {
					// Acknowledge the purchase if it hasn't already been acknowledged.
					if (!purchase.isAcknowledged) {
						val acknowledgePurchaseParams =
							AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.purchaseToken)
								.build()
						billingClient.acknowledgePurchase(
							acknowledgePurchaseParams
						) { it: BillingResult ->
							if (it.responseCode == BillingClient.BillingResponseCode.OK) {
								// Querying purchases again after acknowledgement is what switches
								// premium on, because queryPurchases counts only acknowledged
								// purchases.
								queryPurchases()
							}
						}
					}
				}
			}
		}
	}

	val proPrice: Optional<String>
		get() = if (skuDetailsState.value().isPresent) {
			Optional.of(skuDetailsState.value().orElseThrow().price)
		} else {
			Optional.empty<String>()
		}
	val isPremium: Boolean
		get() = premiumState.value()

	fun launchPurchaseFlow(activity: Activity) {
		// Returns silently until the client is connected and the product details have loaded.
		if (!billingClient.isReady || !skuDetailsState.value().isPresent) {
			return
		}
		val flowParams = BillingFlowParams.newBuilder()
			.setSkuDetails(skuDetailsState.value().orElseThrow())
			.build()
		val responseCode = billingClient.launchBillingFlow(activity, flowParams)

		val result = responseCode.responseCode
		if (result != BillingClient.BillingResponseCode.OK)
		{
			// The message embeds the numeric response code and is both logged and shown to the
			// user.
			val message = mRes.getString(R.string.purchase_attempt_failed, result)
			LoggerFacade.error(TAG, message)
			mGlobalErrorHandler.showError(message)
		}
	}

	fun connect() {
		// Skips starting a connection when the client is already ready.
		if (!billingClient.isReady ) {
			billingClient.startConnection(object : BillingClientStateListener {
				override fun onBillingSetupFinished(billingResult: BillingResult) {
					if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
						queryPurchases()
						querySkuDetails()
					}
				}

				override fun onBillingServiceDisconnected() {
				}
			})
		}
	}

	init {
		// Injection runs first so that mRes and mGlobalErrorHandler are set before
		// launchPurchaseFlow can use them.
		Injector.inject(this)
		premiumState = ObservableValue(false)
		skuDetailsState = ObservableValue<Optional<SkuDetails>>(Optional.empty<SkuDetails>())
		// connect runs last, after both states exist, because its callbacks write to them.
		connect()
	}
}
