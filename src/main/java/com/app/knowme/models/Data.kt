/*
 * Wrapper holding exactly one UserInfo under the property user.
 */
package com.app.knowme.models

class Data(val user : UserInfo) { }
