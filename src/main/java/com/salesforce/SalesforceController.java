package com.salesforce;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import config.AppConfig;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Subscribes an email address to the newsletter and unsubscribes it, through the customer
 * service of {@link SalesforceWebAPI} at the settings' newsletter address
 * ({@link AppConfig#newsletterUrl}). Each request first gets an access token, then looks the
 * customer up by the address: a known customer's account is updated, an unknown one gets a new
 * account. The requests run on a worker thread; the result comes back on the main thread.
 */
public class SalesforceController {

    /** Client and user credentials of the customer service; not part of the app's sources. */
    static final String CLIENT_ID = "";
    static final String CLIENT_SECRET = "";
    static final String USERNAME = "";
    static final String PASSWORD = "";

    private static final String CONTENT_TYPE = "application/json";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static SalesforceController instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized SalesforceController getInstance() {
        if (instance == null) {
            instance = new SalesforceController();
        }
        return instance;
    }

    /**
     * Gives permission for the newsletter to the address: onSuccess gets the account id.
     */
    public void subscribeToNewsletter(final String email, final OnSalesforceResponse<String> callback) {
        run(email, true, callback);
    }

    /**
     * Withdraws the newsletter permission of the address: onSuccess gets the account id, or ""
     * when the address had no account.
     */
    public void unSubscribeToNewsletter(final String email, final OnSalesforceResponse<String> callback) {
        run(email, false, callback);
    }

    private void run(final String email, final boolean subscribe, final OnSalesforceResponse<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String accountId = setPermission(email, subscribe);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(accountId);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }, "newsletter").start();
    }

    private String setPermission(String email, boolean subscribe) throws IOException, JSONException {
        SalesforceWebAPI api = new Retrofit.Builder()
                .baseUrl(AppConfig.newsletterUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SalesforceWebAPI.class);

        Response<SalesforceAccessToken> tokenResponse = api.getAccessToken("password", CLIENT_ID,
                CLIENT_SECRET, USERNAME, PASSWORD).execute();
        if (!tokenResponse.isSuccessful() || tokenResponse.body() == null) {
            throw new IOException("access token: HTTP " + tokenResponse.code());
        }
        String authorization = "Bearer " + tokenResponse.body().getAccess_token();

        Response<SalesforceCustomerData> customer = api.checkAddress(email, authorization).execute();
        JSONObject permission = new JSONObject();
        permission.put("PermissionEmail__c", subscribe);
        permission.put("HasOptedOutOfEmail", !subscribe);
        if (customer.isSuccessful() && customer.body() != null) {
            String accountId = customer.body().getAccountId();
            Response<okhttp3.ResponseBody> update = api.updateAccount(accountId, authorization,
                    CONTENT_TYPE, RequestBody.create(JSON, permission.toString())).execute();
            if (!update.isSuccessful()) {
                throw new IOException("update account: HTTP " + update.code());
            }
            return accountId;
        }
        if (customer.code() != 404) {
            throw new IOException("check address: HTTP " + customer.code());
        }
        if (!subscribe) {
            return "";
        }
        permission.put("customerID__c", email);
        permission.put("Email", email);
        permission.put("LastName", email);
        Response<SalesforceCustomerCreationStatus> created = api.createAccount(authorization,
                CONTENT_TYPE, RequestBody.create(JSON, permission.toString())).execute();
        if (!created.isSuccessful() || created.body() == null || !created.body().getSuccess()) {
            throw new IOException("create account: HTTP " + created.code());
        }
        return created.body().getId();
    }

    /**
     * The result of a request, on the main thread.
     */
    public interface OnSalesforceResponse<T> {
        void onSuccess(T response);

        void onError(Throwable error);
    }
}
