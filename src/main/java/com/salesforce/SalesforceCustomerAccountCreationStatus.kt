package com.salesforce

/**
 * This class represents the status of account creation in the Salesforce Instance.
 */
data class SalesforceCustomerAccountCreationStatus(val successful: Boolean)
