/*
 * Plain pair of a status string and a message with no payload.
 */
package com.app.knowme.models

class StatusAndMessage(val status : String, val message : String) { }
