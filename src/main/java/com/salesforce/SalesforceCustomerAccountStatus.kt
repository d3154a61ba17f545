package com.salesforce

/**
 * Contains the status of the customer account in the system.
 */
data class SalesforceCustomerAccountStatus(val isRequestSuccessful: Boolean,
        val isExisting: Boolean, val accountId: String?)
