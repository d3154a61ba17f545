package com.galsaza.model.amazon;

import java.io.Serializable;

/**
 * The voice-assistant sign-in of a speaker: msg is "login" or "not login"; the token fields come
 * from the sign-in service's token reply, tokenKey naming the key the token was read from.
 */
public class AlexaLoginStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    public String msg;
    public String authCode;
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public String tokenKey;
    public String expiresIn;
}
