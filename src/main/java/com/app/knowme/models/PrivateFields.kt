/*
 * Holder exposing one replaceable PrivateSetting through the mutable privateFields property.
 */
package com.app.knowme.models

class PrivateFields(var privateFields : PrivateSetting){ }
