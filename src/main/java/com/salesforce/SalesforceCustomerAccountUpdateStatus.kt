package com.salesforce

/**
 * This data class will represent the status of account update in the Salesforce system.
 */
data class SalesforceCustomerAccountUpdateStatus(val successful: Boolean)
