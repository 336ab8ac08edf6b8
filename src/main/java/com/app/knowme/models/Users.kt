/*
 * Wrapper around an array of UserWithoutBracelet records, which may be empty.
 */
package com.app.knowme.models

class Users(val users : Array<UserWithoutBracelet>) { }
