/*
 * Minimal user record with a name, an id and an optional second name.
 */
package com.app.knowme.models

/**
 * name2 is nullable but has no default, so callers must pass it explicitly.
 */
class UserWithoutBracelet (val name : String, val _id : String, val name2 : String?) { }
