package com.app.knowme.models

/**
 * The person looked up or checked in, with where the scan happened.
 */
class CheckInId(val _id: String?, val lat: String?, val lng: String?)
