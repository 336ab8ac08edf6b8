/*
 * Set of independent Boolean flags, one for each personal, address, medical and emergency-contact
 * field, kept together so they can be read or changed as a group.
 */
package com.app.knowme.models

/**
 * There are 17 flags, all mutable vars with no defaults, so each must be passed on construction.
 * Any flag can be flipped later without building a new object.
 */
class PrivateSetting(var name : Boolean,
                     var name2 : Boolean,
                     var nationality : Boolean,
                     var idnumber : Boolean,
                     var addresscountry : Boolean,
                     var addresscity : Boolean,
                     var addressline1 : Boolean,
                     var addressline2 : Boolean,
                     var blood : Boolean,
                     var email : Boolean,
                     var allergies : Boolean,
                     var medications : Boolean,
                     var vaccinations : Boolean,
                     var medical_devices : Boolean,
                     var organ_donor : Boolean,
                     var econtactphone : Boolean,
                     var econtactrelation : Boolean)
