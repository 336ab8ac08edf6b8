/*
 * Generic holder pairing a status string and a message with a payload of any type T.
 */
package com.app.knowme.models

class Body<T>(val status: String, val data: T, val message: String)
