/*
 * Holds the product id, client id and client secret as public fields, all set together through the
 * constructor.
 */
package com.galsaza.model.alexa;

public class AlexaAuthInfo {
    public String productId = "";
    public String clientId = "";
    public String clientSecret = "";

    public AlexaAuthInfo(String productId, String clientId, String clientSecret) {
        super();
        this.productId = productId;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

}
