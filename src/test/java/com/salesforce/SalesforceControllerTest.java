package com.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import config.AppConfig;
import standin.cloud.NewsletterServer;

/**
 * Rules of SalesforceController that the screens' sign-up and withdrawal (NewsletterSignUpTest)
 * don't reach, against the newsletter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesforceControllerTest {
    private NewsletterServer server;
    private String savedUrl;

    @Before
    public void startServer() throws Exception {
        server = new NewsletterServer("127.0.0.1", 0);
        server.start();
        savedUrl = AppConfig.newsletterUrl;
        AppConfig.newsletterUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppConfig.newsletterUrl = savedUrl;
        server.stop();
    }

    @Test
    public void unsubscribeOfAnUnknownAddressCreatesNothing() throws Exception {
        assertEquals("", await("nobody@home.test", false));
        assertNull(server.account("nobody@home.test"));
    }

    @Test
    public void anUnreachableServiceGivesAnError() throws Exception {
        AppConfig.newsletterUrl = "http://127.0.0.1:1";
        assertTrue(await("listener@home.test", true) instanceof Throwable);
    }

    /** Runs the request and idles the main looper until its result arrives there. */
    private Object await(String email, boolean subscribe) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        SalesforceController.OnSalesforceResponse<String> callback = new SalesforceController.OnSalesforceResponse<String>() {
            @Override
            public void onSuccess(String response) {
                result.set(response);
            }

            @Override
            public void onError(Throwable error) {
                result.set(error);
            }
        };
        if (subscribe) {
            SalesforceController.getInstance().subscribeToNewsletter(email, callback);
        } else {
            SalesforceController.getInstance().unSubscribeToNewsletter(email, callback);
        }
        long end = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertNotNull("no result within 20 s", result.get());
        return result.get();
    }
}
