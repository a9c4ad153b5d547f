/*
 * Returns the fixed base URL that Translator puts before each endpoint path while this service is
 * selected.
 */
package com.fenberix.extension.translate.env;

/**
 * The product environment's translation service.
 */
public class ProductTranslator implements TranslatorManager.Service {
    @Override
    public String baseUrl() {
        return "https://translate.audio-cloud.example";
    }
}
