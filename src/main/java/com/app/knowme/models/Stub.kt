/*
 * Class with no properties or behaviour, usable wherever a type is required.
 */
package com.app.knowme.models

class Stub() {}
