/*
 * Builds the ordered list of language choices offered for the voice assistant. Each entry is an
 * AlexaAuthInfo of display label, locale code and a confirmation prompt resolved through
 * StringDrawableResolver. Labels mostly come from string resources, but when AppConfig.multiRegion
 * is set several are replaced by fixed multi-country labels and Japanese is added. Which Spanish,
 * Italian and Canadian French entries appear depends on the project name of
 * WAApplication.instance.lastDevice, so that device must already be set when the list is built.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import com.draverio.resources.StringDrawableResolver;
import com.galsaza.app.WAApplication;
import com.galsaza.model.alexa.AlexaAuthInfo;
import com.zoundindustries.marshallvoice.R;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class AlexaLanguages {

    /**
     * Returns a new list on every call, so callers may reorder or trim it without affecting later
     * calls. Seven entries, de-DE through fr-FR, are always added first. If the last device's
     * project matches, es-ES, es-MX, fr-CA and it-IT follow, for 11 entries, or 12 when
     * multiRegion adds ja-JP between es-MX and fr-CA. Otherwise only es-MX and fr-CA follow, for 9
     * entries, or 10 with ja-JP.
     */
    public static List<AlexaAuthInfo> getLanguages(){
        List<AlexaAuthInfo> languages = new ArrayList<AlexaAuthInfo>();


        String deuch = WAApplication.instance.getString(R.string.marshall_alexa_Deutsch_Deutschland__sterreich_);

        // The multi-region label is a literal, not a resource, so it reads the same in every UI
        // language; the locale code stays de-DE either way.
        if(AppConfig.multiRegion){
            deuch = "Deutsch(Deutsch/Österreich/Switzerland）";
        }

        // Here the prompt is looked up by a resource-style key, while the next three entries pass
        // an English sentence; both forms go through the same resolveString call.
        languages.add(
                new AlexaAuthInfo(deuch, "de-DE",
                        StringDrawableResolver.resolveString("adddevice_Would_you_like_to_change_your_device_language_to_Deutsch_"))
        );
        languages.add(
                new AlexaAuthInfo(
                        WAApplication.instance.getString(R.string.marshall_alexa_English__Australia_)
                        , "en-AU", StringDrawableResolver.resolveString("Would you like to change your device language to English(Australia)?")));
        languages.add(
                new AlexaAuthInfo(
                        WAApplication.instance.getString(R.string.marshall_alexa_English__Canada_)
                        , "en-CA", StringDrawableResolver.resolveString("Would you like to change your device language to English(Canada)?")));
        languages.add(
                new AlexaAuthInfo(
                        WAApplication.instance.getString(R.string.marshall_alexa_English__India_)
                        , "en-IN", StringDrawableResolver.resolveString("Would you like to change your device language to English(India)?")));

        // Under multiRegion the en-GB entry is labelled for several countries while still sending
        // the single code en-GB.
        String english = WAApplication.instance.getString(R.string.marshall_alexa_English_United_Kingdom_Ireland_);
        if(AppConfig.multiRegion){
            english = "English（United Kingdom/Ireland/Netherlands)";
        }

        languages.add(new AlexaAuthInfo(
                english, "en-GB",
                StringDrawableResolver.resolveString("adddevice_Would_you_like_to_change_your_device_language_to_English_United_Kingdom__")));
        String englishUs = WAApplication.instance.getString(R.string.marshall_alexa_English__United_States_);

        if(AppConfig.multiRegion){
            englishUs = "English（United States/Canada/Belgium/Poland/Sweden/Switzerland)";
        }

        languages.add(new AlexaAuthInfo(
                englishUs,
                "en-US", StringDrawableResolver.resolveString("adddevice_Would_you_like_to_change_your_device_language_to_English_United_States__")));
        String  french = WAApplication.instance.getString(R.string.marshall_alexa_French);
        if(AppConfig.multiRegion){
            french = "Français(France/Belgium/Switzerland)";
        }
        languages.add(
                new AlexaAuthInfo(
                        french, "fr-FR", StringDrawableResolver.resolveString("Would you like to change your device language to French?"))
        );

        // Reads lastDevice.project directly, so a null lastDevice or project throws here; the
        // substring test is case-sensitive.
        if(WAApplication.instance.lastDevice.project.contains("Uxbridge")){

            languages.add(
                    new AlexaAuthInfo(
                            WAApplication.instance.getString(R.string.marshall_alexa_Spanish)
                            , "es-ES", StringDrawableResolver.resolveString("Would you like to change your device language to Spanish?"))
            );


            languages.add(
                    new AlexaAuthInfo(
                            WAApplication.instance.getString(R.string.marshall_alexa_Spanish__Mexico_)
                            , "es-MX", StringDrawableResolver.resolveString("Would you like to change your device language to Mexico Spanish?"))
            );


            // Japanese is offered only in multi-region builds, in both branches, and is always
            // placed right after es-MX.
            if(AppConfig.multiRegion){
                languages.add(
                        new AlexaAuthInfo(
                                WAApplication.instance.getString(R.string.marshall_alexa_Japanese)
                                , "ja-JP", StringDrawableResolver.resolveString("Would you like to change your device language to Japanese?"))
                );
            }


            // The French (Canada) label goes through resolveString instead of getString, so its
            // text depends on that resolver rather than on a string resource.
            String frf = StringDrawableResolver.resolveString("Français(Canada)");
            languages.add(
                    new AlexaAuthInfo(
                            frf
                            , "fr-CA", StringDrawableResolver.resolveString("Would you like to change your device language to French (Canada)?"))
            );



            String italian = WAApplication.instance.getString(R.string.marshall_alexa_Italian);
            if(AppConfig.multiRegion){
                italian = "Italiano(Italy/Switzerland)";
            }
            languages.add(
                    new AlexaAuthInfo(
                            italian
                            , "it-IT", StringDrawableResolver.resolveString("Would you like to change your device language to Italian?"))
            );
        }else {

            languages.add(
                    new AlexaAuthInfo(
                            WAApplication.instance.getString(R.string.marshall_alexa_Spanish__Mexico_)
                            , "es-MX", StringDrawableResolver.resolveString("Would you like to change your device language to Mexico Spanish?"))
            );

            if(AppConfig.multiRegion){
                languages.add(
                        new AlexaAuthInfo(
                                WAApplication.instance.getString(R.string.marshall_alexa_Japanese)
                                , "ja-JP", StringDrawableResolver.resolveString("Would you like to change your device language to Japanese?"))
                );
            }

            String frf = StringDrawableResolver.resolveString("Français(Canada)");
            languages.add(
                    new AlexaAuthInfo(
                            frf
                            , "fr-CA", StringDrawableResolver.resolveString("Would you like to change your device language to French (Canada)?"))
            );
        }





        return languages;

    }
}
