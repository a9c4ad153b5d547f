/*
 * The service TranslatorManager starts with; Translator puts its base URL before each endpoint
 * path.
 */
package com.fenberix.extension.translate.env;

/**
 * The test environment's translation service.
 */
public class TestTranslator implements TranslatorManager.Service {
    @Override
    public String baseUrl() {
        return "https://translate-test.audio-cloud.example";
    }
}
