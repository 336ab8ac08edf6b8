/*
 * Record of a company's id, name and website, each defaulting to an empty string.
 */
package com.app.knowme.models

/**
 * Every parameter has a default, so Company() builds with no arguments.
 */
class Company(val _id : String  = "",
              val name : String  = "",
              val website : String  = ""){}
