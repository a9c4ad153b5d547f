/*
 * Returns the fixed base URL that Translator puts before each endpoint path while this service is
 * selected.
 */
package com.fenberix.extension.translate.env;

/**
 * The overseas environment's translation service.
 */
public class OverseasTranslator implements TranslatorManager.Service {
    @Override
    public String baseUrl() {
        return "https://ustranslate.audio-cloud.example";
    }
}
