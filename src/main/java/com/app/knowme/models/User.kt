/*
 * Generic wrapper holding one value of type T in a mutable property.
 */
package com.app.knowme.models

class User<T>(var user : T){

}
