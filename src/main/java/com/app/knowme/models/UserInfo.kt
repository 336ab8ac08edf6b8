/*
 * Holds one user's profile, contact, emergency and medical details, and turns them into display
 * rows. getListForShow checks each field with isNotEmpty, builds an HTML label through setData,
 * and adds a Param to the list, sometimes with an icon and a click listener. Listeners dial a
 * number with ACTION_CALL once CALL_PHONE is granted, open an email chooser, or open the company
 * website. Dialing codes come from the country-code helpers, and the companion turns a stored
 * Unix-seconds birth date into an age.
 */
package com.app.knowme.models

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import com.app.knowme.R
import com.app.knowme.helpers.getCountryByCode
import com.app.knowme.helpers.getCountryCodes
import com.app.knowme.openBaseUrl
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.Calendar

/**
 * The JSON key "isFill" fills isFull. Most string fields default to "" and are tested with
 * isNotEmpty, but medications, medical_devices, vaccinations and organ_donor are only checked
 * against null, so an empty value still gets a row.
 */
class UserInfo(
    val _id: String,
    val tariff: String?,
    val status: String?,
    var pin: String = "",
    @SerializedName("isFill")
    val isFull: Boolean = false,
    var name: String,
    var surname: String,
    var company: Company? = Company(),
    var phonenumber: String,
    val email: String? = "",

    var blood: String? = "",
    var econtactrelation: String = "",
    var emergencyEmail: String?,
    var econtactphone: String = "",
    var econtactcountry: String? = "",
    var econtactname1: String = "",
    var ipolicy: String = "",
    var mhistory: String = "",
    var mhistoryfile: String =  "",
    var age: String? = "" ,
    var nationality: String = "",
    var idtype: String = "",
    var idnumber: String = "",
    var addressline1: String? = "" ,
    var addresscountry: String? = "" ,
    var addresscity: String? = "" ,
    var phonecode: String = "",
    var allergies: String = "",
    var addressline2: String? = "" ,
    var img: String = "",
    var organ_donor: Boolean?,
    var medications: String?,
    var medical_devices: String?,
    var vaccinations: String?,
    var premiumFields: List<String> = emptyList(),
    var preferences: PrivateFields?,
    var phonecountry: String? ="",
    ) {
        /**
         * Serializes every field with Gson, pin included.
         */
        override fun toString(): String {
            return Gson().toJson(this)!!
        }

            // The literal text "null" counts as empty too
            private fun isNotEmpty(data: String?): Boolean = data != "" && data != "null" && data != null
            /**
             * With code "49" and phonenumber "1234" this gives "49 1234"; with the default code
             * the result starts with a space.
             */
            private fun getFormattedPhone(code: String = ""): String = "$code $phonenumber"
            /**
             * Returns "" when there is no emergency number, and getListForShow uses that to skip
             * the row; an empty code still gives "() " before the number.
             */
            private fun getFormattedEmergencyPhone(code: String = ""): String = if(isNotEmpty(econtactphone)) "($code) $econtactphone" else ""
            private fun getFormattedId(): String= "$idtype: № $idnumber"
            /**
             * A null part would print as "null", but getListForShow calls this only when all four
             * parts are non-empty.
             */
            private fun getFormattedAddress() : String{
                    return "$addresscountry, $addresscity, $addressline1, $addressline2"
                }

        /**
         * The recipient defaults to the profile's own email, and the user picks the app from a
         * chooser.
         */
        private fun sendEmail(activity: Activity, to:String? = email){
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email)))
        }
        
        /**
         * Does nothing below API 23. If the permission is missing, it only requests it with
         * request code 1 and does not place the call, so the user has to tap again after granting.
         * target is the code and number joined with no separator.
         */
        internal fun openPhone(activity: Activity, target: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PERMISSION_GRANTED
                ) {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_CALL,
                            Uri.parse(("tel:$target"))
                        )
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.CALL_PHONE
                        ),
                        1
                    )
                }
            }
        }

        /**
         * Builds the tel URI from the stored phonecode field plus a space and the number, not from
         * the country lookup used elsewhere.
         */
        private fun openPhone(activity: Activity) {
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    == PERMISSION_GRANTED
                ) {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_CALL,
                            Uri.parse(("tel:${getFormattedPhone(phonecode)}"))
                        )
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(
                            Manifest.permission.CALL_PHONE
                        ),
                        1
                    )
                }
            }
        }

        /**
         * The label is wrapped in <b> so the row can render as HTML; a null data value shows as
         * the text "null".
         */
        private fun setData(activity: Activity, id: Int, data: String?): String {
            return "<b>${activity.getString(id)}</b> $data"
        }

        /**
         * A null phonecountry is looked up as "".
         */
        private fun getCountryPhoneCode(): String{
            return getCountryByCode(getCountryCodes(), phonecountry ?: "").phoneCode
        }

        internal fun getEmergencyPhoneCode(): String{
            return getCountryByCode(getCountryCodes(), econtactcountry ?: "").phoneCode
        }

        /**
         * Rows come out in a fixed order: identity, contact, personal, address, emergency,
         * insurance, then medical fields. isPrivateShow adds the PIN row last.
         */
        fun getListForShow(activity: Activity, isPrivateShow: Boolean = false) : List<Param>{
            val list: MutableList<Param> = ArrayList()

            if(isNotEmpty(name)) list.add(Param( setData(activity, R.string.name, name)))
            if(isNotEmpty(surname)) list.add(Param(setData(activity, R.string.surname, surname)))
            // The click opens the website only when it is non-empty, and any exception from
            // opening it is ignored.
            if(isNotEmpty(company?.name))
                list.add(
                    Param(
                        setData(activity, R.string.company, company!!.name),
                        R.drawable.baseline_link_24,
                        listener = { if (company!!.website.isNotEmpty()) try {  activity.openBaseUrl(company!!.website) }catch (e:Exception){}}
                    )
                )
            // The row shows the spaced form "code number", but the call dials code and number
            // joined together.
            if(isNotEmpty(phonenumber)) list.add(Param(setData(activity, R.string.phone, getFormattedPhone(getCountryPhoneCode())), listener = {openPhone(activity, getCountryPhoneCode()+phonenumber)} ))
            if(isNotEmpty(email)) list.add(Param(setData(activity, R.string.email, email!!), listener = {sendEmail(activity)} ))
            if(isNotEmpty(idtype) ) list.add(Param(getFormattedId()))
            if(isNotEmpty(nationality)) list.add(Param(setData(activity, R.string.nationality, nationality)))

            // age holds birth time in Unix seconds, and "0" is treated as unset.
            if(isNotEmpty(age) && age!="0") list.add(Param(setData(activity, R.string.age, getFullYearsFromUnixtime(age!!))))
            if(isNotEmpty(blood)) list.add(Param(setData(activity, R.string.blood, blood!!)))
            // The address row appears only when country, city and both lines are all present.
            if(isNotEmpty(addresscity) && isNotEmpty(addresscountry) && isNotEmpty(addressline1) && isNotEmpty(addressline2))
                list.add(Param(setData(activity, R.string.address, getFormattedAddress())))

            val emergencyPhone = getFormattedEmergencyPhone(getCountryByCode(getCountryCodes(), econtactcountry ?: "").phoneCode)
            if(isNotEmpty(emergencyPhone))
                // The label is the relation unless that is empty or "None", in which case the
                // generic emergency string is used.
                list.add(Param(
                    "<b>${if(isNotEmpty(econtactrelation) && econtactrelation!="None") econtactrelation  else activity.getString(R.string.emergenc)}:</b> $emergencyPhone",
                    R.drawable.baseline_local_phone_24,
                    listener = {openPhone(activity, getEmergencyPhoneCode()+econtactphone)} ))
            if (isNotEmpty(ipolicy)) {
                list.add(Param(setData(activity, R.string.ipolicy_tv, ipolicy)))
            }

            if(medications!=null) list.add(Param(setData(activity, R.string.drugs, medications!!)))
            if(vaccinations!=null) list.add(Param(setData(activity, R.string.vaccinations, vaccinations!!)))
            if(medical_devices!=null) list.add(Param(setData(activity,  R.string.medic_devices, medical_devices!!)))
            if(isNotEmpty(mhistory)) list.add(Param(setData(activity, R.string.mhistory_tv, mhistory)))
            if(isNotEmpty(mhistoryfile)) list.add(Param(setData(activity, R.string.mhistoryfile_tv, mhistoryfile)))
            if(isNotEmpty(allergies)) list.add(Param(setData(activity, R.string.allergies_tv, allergies)))
            if(organ_donor!=null) list.add(Param(setData(activity, R.string.organ_donor, organ_donor.toString())))

            // The PIN is shown only in the private view.
            if(isPrivateShow) list.add(Param(setData(activity, R.string.pin, pin)))
        return list
        }

    companion object{
        // Age in full years from a birth date given in Unix seconds
        fun getFullYearsFromUnixtime(unixtime: String): String {
            // Both calendars use the default time zone.
            val now = Calendar.getInstance()
            val birthdate = Calendar.getInstance()
            // Seconds become milliseconds; non-numeric text makes toLong throw
            // NumberFormatException.
            birthdate.timeInMillis = (unixtime.toLong()* 1000L)
            // Starts one year short and adds one back if the birthday has come this year. Born 15
            // March 2000 and checked 10 March 2024: 2024-2000-1=23, same month but day 10<15, so
            // the result is 23. On 20 March it is 24.
            var years = now[Calendar.YEAR] - birthdate[Calendar.YEAR] - 1
            if ((now[Calendar.MONTH] > birthdate[Calendar.MONTH] ||
                        (now[Calendar.DAY_OF_MONTH] >= birthdate[Calendar.DAY_OF_MONTH] && now[Calendar.MONTH] == birthdate[Calendar.MONTH]))
                    ){
                years += 1
            }

            return years.toString()
        }
    }

}
