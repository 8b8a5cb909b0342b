package it.dorrozo.dating.analytics

import com.google.firebase.analytics.FirebaseAnalytics

/** The app's own analytics on top of the events the screens log: what it knows about the user. */
class Analytics(val firebase: FirebaseAnalytics)

/** Remembers how the user signed up, so later events can be told apart by it. */
fun Analytics.logSignup(method: String?) = firebase.setUserProperty("signup_method", method)
