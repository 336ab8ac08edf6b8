/*
 * Record with a required _id and two optional ids.
 */
package com.app.knowme.models

/**
 * bid and oid are nullable and default to null when omitted.
 */
class UserBracelet (val _id : String,
                    val bid : String? = null,
                    val oid : String? = null){
}
