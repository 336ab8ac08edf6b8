/*
 * Record of a user id, an optional role and a token.
 */
package com.app.knowme.models

/**
 * role is nullable but defaults to an empty string, not null.
 */
class SignedInUser(val userId: String, val role : String? = "", val token: String){}
