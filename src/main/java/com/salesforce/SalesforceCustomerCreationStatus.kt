/*
 * Reply to createAccount; id and success default to empty and false.
 */
package com.salesforce

data class SalesforceCustomerCreationStatus(val errors : List<Any>, val id : String = "", val success : Boolean = false)
