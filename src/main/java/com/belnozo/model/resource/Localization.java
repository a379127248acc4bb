package com.belnozo.model.resource;

import java.util.Locale;

import legacy.smart.util.LRes;

/**
 * The language the user interface is shown in. LRes may already have chosen its strings before
 * the configured language was read (ConfigProps uses it while loading), so the configured
 * language is selected again here.
 */
public class Localization {

    private final FrontEndLanguage mLanguage;

    public Localization(FrontEndLanguage language) {
        mLanguage = language;
        LRes.setLocale(new Locale(language.iso639_a2, language.iso3166_a2));
    }

    public FrontEndLanguage getLanguage() {
        return mLanguage;
    }
}
