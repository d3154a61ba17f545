/*
 * Holds the fields of the reply to SalesforceWebAPI.getAccessToken, such as access_token and
 * instance_url.
 */
package com.salesforce

class SalesforceAccessToken (val access_token : String,
                             val instance_url : String, val id : String,
                             val token_type : String, val issued_at : String,
                             val signature : String)
