package com.app.knowme.helpers

/**
 * One row of countries.csv. The first row stands for "no country": its code is empty.
 */
class Country(val countryCode: String, val name: String, val phoneCode: String, val phoneVariant: String)

private val countries: List<Country> by lazy {
    Country::class.java.getResourceAsStream("countries.csv")!!.bufferedReader().readLines()
        .drop(1)
        .map { line -> line.split(";").let { Country(it[0], it[1], it[2], it[3]) } }
}

fun getCountryCodes(): List<Country> = countries

/**
 * Unknown codes give the first entry, "none".
 */
fun getCountryByCode(countries: List<Country>, code: String): Country =
    countries.firstOrNull { it.countryCode == code } ?: countries[0]

fun getCountryByPhoneCode(countries: List<Country>, phoneCode: String): Country =
    countries.firstOrNull { it.phoneCode == phoneCode } ?: countries[0]

fun getIdByCode(countries: List<Country>, code: String): Int =
    countries.indexOfFirst { it.countryCode == code }.coerceAtLeast(0)
