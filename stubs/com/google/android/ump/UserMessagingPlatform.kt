/*
 * Stand-in for Google's User Messaging Platform, which is not served here: consent counts as
 * obtained, privacy options are required, and the forms close at once without showing anything.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    val privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED

    fun canRequestAds(): Boolean = true

    fun requestConsentInfoUpdate(
        activity: Activity,
        parameters: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        // Calls onSuccess synchronously, before requestConsentInfoUpdate returns, and never calls
        // onFailure, ignoring the activity and parameters; the real UMP answers only after its
        // asynchronous consent request.
        onSuccess.onConsentInfoUpdateSuccess()
    }
}

fun interface OnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

object UserMessagingPlatform {
    fun getConsentInformation(context: Context): ConsentInformation = ConsentInformation()

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }

    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
