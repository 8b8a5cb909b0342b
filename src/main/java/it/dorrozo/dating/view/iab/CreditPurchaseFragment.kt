/*
 * Screen for buying one-time credit products: it shows the credits feature card, hosts an
 * IabFragment for in-app products in a child container, and watches the view model's purchase
 * results. The view model is created with the "inapp" parameter, which matches the SkuType passed
 * to the child. While a result is loading, a progress overlay is shown. A successful result with
 * responseCode 1 opens a dialog with the credits of the bought product, and closing that dialog
 * pops the back stack.
 */
package it.dorrozo.dating.view.iab

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.android.billingclient.api.BillingClient
import it.dorrozo.dating.databinding.DialogLandingCreditsBinding
import it.dorrozo.dating.util.Feature
import it.dorrozo.dating.util.FeatureDesc
import it.dorrozo.dating.util.FeatureManager
import it.dorrozo.dating.util.ToolbarUtils
import it.dorrozo.dating.viewmodel.IabViewModel
import it.dorrozo.dating.viewmodel.PurchaseResult
import it.dorrozo.dating.view.custom.ProgressOverlayView
import com.selneria.app.R
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class CreditPurchaseFragment : Fragment(R.layout.fragment_credit_purchase) {
    /**
     * Resolved from Koin when the fragment object is constructed, so a FeatureManager must be
     * registered before this screen is created.
     */
    private val feature: FeatureDesc = get<FeatureManager>().getFeature(Feature.CREDITS)
    private val viewModel: IabViewModel by viewModel<IabViewModel>(
        parameters = { parametersOf("inapp") }
    )

    private fun buildCreditsDialog(credits: Int) {
        val binding = DialogLandingCreditsBinding.inflate(layoutInflater)
        binding.credits = credits
        AlertDialog.Builder(requireContext(), R.style.ThemeOverlay_MaterialComponents_Dialog_Alert).apply {
            setView(binding.root)
            setPositiveButton(R.string.button_close) { _, _ ->
                navigateBack()
            }
            show()
        }
    }

    private fun navigateBack() {
        try {
            // findNavController throws when no NavController can be found for the fragment, and
            // any Throwable here is swallowed, so pressing the close button does not crash the
            // screen.
            findNavController().popBackStack()
        } catch (ignore: Throwable) {
            // Navigation errors are ignored
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbarCreditPurchase).let { toolbar ->
            ToolbarUtils.setupToolbar(toolbar)
        }

        // Show credit info
        requireView().findViewById<View>(R.id.includedFeatureView).also {
            it.findViewById<ImageView>(R.id.ivCarouselImage).setImageResource(feature.getImageRes(it.context))
            it.findViewById<TextView>(R.id.tvCarouselText).text = feature.title
        }

        // Observe purchases
        viewModel.purchaseResult.observe(viewLifecycleOwner) { resource ->
            resource?.let { r ->
                // Change the visibility of the progress view according to the current resource state
                requireView().findViewById<ProgressOverlayView>(R.id.purchaseProgressOverlay).also { pv ->
                    pv.visibility = when {
                        r.isLoading() -> View.VISIBLE
                        else -> View.GONE
                    }
                }

                if (r.isSuccess()) {
                    val data = r.data as PurchaseResult
                    // Only responseCode 1 counts as a completed purchase here; any other code just
                    // hides the overlay and shows no dialog.
                    if (data.responseCode == 1) {
                        val productMetadata = viewModel.getProductMetadata(data.purchase, BillingClient.SkuType.INAPP)
                        // The dialog tells the credits the product added.
                        buildCreditsDialog(credits = productMetadata.credits)
                    }
                }
            }
        }

        childFragmentManager.beginTransaction().apply {
            // Using replace with a fixed tag keeps at most one IabFragment in the container each
            // time the view is created.
            replace(R.id.iabFragmentContainer, IabFragment.newInstance(BillingClient.SkuType.INAPP), "iabFragment")
            commit()
        }
    }
}
