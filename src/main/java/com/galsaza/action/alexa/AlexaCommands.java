/*
 * Builds request URLs for the speaker's Alexa commands and sends nothing itself. Each method
 * appends a command name to the base URL that HttpClient2 gives for the device. Arguments follow
 * the name after colons, exactly as passed, and AlexaManager hands the finished strings to
 * HttpClient2 get calls.
 */
package com.galsaza.action.alexa;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.http.HttpClient2;

public class AlexaCommands {
    public static String getAlexaProfileCommand(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "getAlexaProfile";
    }

    public static String getAvsDevInfoCommand(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "getAvsDevInfo";
    }

    public static String alexaLogOutCommand(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "alexaLogOut";
    }

    public static String getAsrStatusCommand(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "getAsrStatus";
    }

    public static String alexaGetLanguageCommand(DeviceItem device) {
        return HttpClient2.getBaseUrl(device) + "alexaGetLanguage";
    }

    public static String alexaSetLanguageCommand(DeviceItem device, String lang) {
        return HttpClient2.getBaseUrl(device) + "alexaSetLanguage:" + lang;
    }

    public static String setPromptCommand(DeviceItem device, int state) {
        // The int is printed in decimal, so a state of 1 ends the URL with "talksetPrompt:1".
        return HttpClient2.getBaseUrl(device)  + "talksetPrompt:" + state;
    }

    public static String setAmazonAccessTokenCommand(DeviceItem device, String accessToken, String refreshToken) {
        // Both tokens follow the command name, separated by colons: tokens "a" and "r" give
        // "setAmazonAccessToken:a:r".
        return HttpClient2.getBaseUrl(device) + "setAmazonAccessToken:" + accessToken + ":" + refreshToken;
    }
}
