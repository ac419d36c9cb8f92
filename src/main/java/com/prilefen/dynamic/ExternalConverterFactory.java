package com.prilefen.dynamic;

/**
 * Supplies an ExternalConverter; the interface does not say whether calls share one instance.
 */
public interface ExternalConverterFactory {

    /**
     * @return the external converter.
     */
    ExternalConverter getExternalConverter();

}
