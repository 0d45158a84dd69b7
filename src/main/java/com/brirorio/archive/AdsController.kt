/*
 * Gathers ad consent through the User Messaging Platform, then starts Mobile Ads once and keeps
 * one interstitial ready to show after an archive operation succeeds. initialize() must be called
 * first. It wires the privacy-choices link and requests a consent update. Every consent outcome
 * (success, failure or a closed form) goes through initializeAdsIfAllowed, which stops until
 * canRequestAds is true. loadInterstitial allows at most one ad to be loaded or loading, and
 * showing an ad uses it up and starts the next load.
 */
package com.brirorio.archive

import android.graphics.Paint
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

class AdsController(
    private val activity: AppCompatActivity,
    private val privacyChoicesView: TextView
) {
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(activity)
    /**
     * Null while no ad is ready. It is set only in onAdLoaded.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * True from the InterstitialAd.load call until either callback runs, so a second trigger does
     * not start another request.
     */
    private var interstitialLoading = false
    /**
     * Set once, before MobileAds.initialize is called. loadInterstitial does nothing while it is
     * false.
     */
    private var mobileAdsInitialized = false

    fun initialize() {
        // OR-ing adds the underline and keeps the flags already on the view.
        privacyChoicesView.paintFlags =
            privacyChoicesView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        privacyChoicesView.setOnClickListener {
            // Consent may change in this form, so link visibility and ad start are checked again
            // after it closes.
            UserMessagingPlatform.showPrivacyOptionsForm(activity) {
                updatePrivacyChoicesVisibility()
                initializeAdsIfAllowed()
            }
        }

        val requestParameters = ConsentRequestParameters.Builder().build()
        consentInformation.requestConsentInfoUpdate(
            activity,
            requestParameters,
            {
                updatePrivacyChoicesVisibility()
                // The callback runs once the form is dismissed, or right away when no form is
                // needed.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    updatePrivacyChoicesVisibility()
                    initializeAdsIfAllowed()
                }
                // Runs without waiting for the form, so ads can start when stored consent already
                // allows requests. If not, the form callback retries.
                initializeAdsIfAllowed()
            },
            {
                // On a failed update, stored consent may still allow ads, so the same checks run.
                updatePrivacyChoicesVisibility()
                initializeAdsIfAllowed()
            }
        )
    }

    fun showAfterSuccessfulArchiveOperation() {
        // A local copy lets the field be cleared before the ad is shown.
        val ad = interstitialAd
        if (ad == null) {
            Log.d(TAG, "Archive operation succeeded, but the interstitial is not ready.")
            // Nothing is shown this time. The load prepares an ad for a later success and returns
            // early if ads are not initialized.
            loadInterstitial()
            return
        }

        // Cleared before showing, so the same ad is never shown twice and loadInterstitial's guard
        // lets the next load through.
        interstitialAd = null
        // Set before show so that dismiss and failure events reach it. Both of those paths reload.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(TAG, "Interstitial shown.")
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(TAG, "Interstitial dismissed; loading the next one.")
                loadInterstitial()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.w(TAG, "Interstitial failed to show: ${adError.message}")
                loadInterstitial()
            }
        }
        ad.show(activity)
    }

    private fun initializeAdsIfAllowed() {
        if (!consentInformation.canRequestAds()) {
            Log.d(TAG, "Ads are waiting for consent.")
            return
        }

        // Already initialized, so only an ad load is needed. Repeated consent callbacks stay
        // harmless because of loadInterstitial's guards.
        if (mobileAdsInitialized) {
            loadInterstitial()
            return
        }

        // Set before the asynchronous initialize, so a call made while it is running does not
        // initialize again.
        mobileAdsInitialized = true
        Log.d(TAG, "Initializing Mobile Ads.")
        MobileAds.initialize(activity) {
            Log.d(TAG, "Mobile Ads initialized.")
            loadInterstitial()
        }
    }

    private fun loadInterstitial() {
        if (!mobileAdsInitialized || interstitialLoading || interstitialAd != null) {
            return
        }

        interstitialLoading = true
        Log.d(TAG, "Loading interstitial.")
        InterstitialAd.load(
            activity,
            activity.getString(R.string.admob_interstitial_id),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // Both callbacks clear the flag. After a failure nothing retries until the
                    // next dismissal, show failure or archive success.
                    interstitialLoading = false
                    interstitialAd = ad
                    Log.d(TAG, "Interstitial loaded.")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialLoading = false
                    interstitialAd = null
                    Log.w(TAG, "Interstitial failed to load (${error.code}): ${error.message}")
                }
            }
        )
    }

    private fun updatePrivacyChoicesVisibility() {
        // The link appears only when privacy options are reported as REQUIRED. An unknown status
        // hides it.
        privacyChoicesView.visibility = if (
            consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        ) View.VISIBLE else View.GONE
    }

    private companion object {
        const val TAG = "PXLArchiveAds"
    }
}
