/*
 * Process-wide holder of the selected translation Service. Translator asks it for the base URL on
 * every request, so setTranslator affects only calls made after it.
 */
package com.fenberix.extension.translate.env;

/**
 * Holds the translation service of the environment chosen at init.
 */
public class TranslatorManager {

    /** One environment's translation service. */
    public interface Service {
        String baseUrl();
    }

    private static final TranslatorManager INSTANCE = new TranslatorManager();
    /**
     * Stays TestTranslator until setTranslator replaces it; volatile, so a change is seen by other
     * threads.
     */
    private volatile Service translator = new TestTranslator();

    public static TranslatorManager getInstance() {
        return INSTANCE;
    }

    public void setTranslator(Service translator) {
        this.translator = translator;
    }

    public Service getTranslator() {
        return translator;
    }
}
