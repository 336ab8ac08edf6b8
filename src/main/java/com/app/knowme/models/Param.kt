/*
 * Item with a required title, an optional drawable and a click-style callback.
 */
package com.app.knowme.models

/**
 * drawable defaults to null, and listener defaults to a lambda that does nothing.
 */
class Param(val title : String, val drawable : Int? = null, val listener: () -> Unit = {}) { }
