package com.prilefen.dynamic;

/**
 * Turns an equation string into LaTeX; the input notation is left to each implementation.
 */
public interface ExternalConverter {


    /**
     * @param equationString the equation string.
     * @return LaTeX string.
     */
    String getLaTeXString(String equationString);

}
