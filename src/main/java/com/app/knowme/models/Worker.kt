package com.app.knowme.models

/**
 * A user waiting for a bracelet, as the admin's list shows it.
 */
class Worker(val id: String, val name: String, val name2: String?)
