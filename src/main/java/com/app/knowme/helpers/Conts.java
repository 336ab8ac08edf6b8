package com.app.knowme.helpers;

public class Conts {
    public static final String TAG="test::";
    public static final String FAIL="fail";
    public static final String SUCCESS="success";
    /**
     * The bracelet user URL, without its scheme: NfcModule writes it followed by the id.
     */
    public static final String USER_URL="api.medcard.example/user/";
    /**
     * Ends with '/', so paths appended to it should not start with one.
     */
    public static final String REST_URL="https://api.example-backend.example/api/";
}
