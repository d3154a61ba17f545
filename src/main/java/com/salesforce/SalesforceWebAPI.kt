package com.salesforce

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * This interface represents the API calls we communicate with the backend for.
 *
 * @property getAccessToken get an access token to continue with the API requests.
 * @property createAccount creates an account in the backend.
 * @property updateAccount updates the account in the backend.
 * @property checkAddress checks if the account already exists in the Salesforce instance.
 */
interface SalesforceWebAPI {
    @POST("/services/oauth2/token")
    fun getAccessToken(@Query("grant_type") grant_type : String,
                       @Query("client_id") client_id : String,
                       @Query("client_secret") client_secret : String,
                       @Query("username") username : String,
                       @Query("password") password : String) : Call<SalesforceAccessToken>

    @POST("/services/data/v44.0/sobjects/Account/")
    fun createAccount(@Header("Authorization") authorizationToken : String,
                      @Header("Content-Type") contentType : String,
                      @Body rawRequest : RequestBody) : Call<SalesforceCustomerCreationStatus>

    @PATCH("/services/data/v44.0/sobjects/Account/{customerId}")
    fun updateAccount(@Path("customerId") customerId : String,
                      @Header("Authorization") authorizationToken : String,
                      @Header("Content-Type") contentType : String,
                      @Body rawRequest : RequestBody) : Call<okhttp3.ResponseBody>

    @GET("/services/data/v44.0/sobjects/Contact/customerID__c/{customerId}")
    fun checkAddress(@Path("customerId") customerId : String,
                     @Header("Authorization") authorizationToken : String)
                                    : Call<SalesforceCustomerData>
}
