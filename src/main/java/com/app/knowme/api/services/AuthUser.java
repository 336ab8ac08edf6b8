/*
 * Holds login credentials; the constructor also copies the username into email.
 */
package com.app.knowme.api.services;

public class AuthUser {
    public String username,password,email;
    public AuthUser(String username,String password){
        this.username=username;
        this.password=password;
        this.email=username;
    }
}
