package com.syvetor.nsaster.model;

/**
 * data of revoke_token; secret is saved too when the server rotates it.
 */
public class TokenInfo {
    public String token;
    public String secret;
    public int expires;
}
