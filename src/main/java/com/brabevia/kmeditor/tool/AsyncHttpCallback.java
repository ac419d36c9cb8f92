/*
 * Callback that receives an HTTP reply or error text with an integer status.
 */
package com.brabevia.kmeditor.tool;

public interface AsyncHttpCallback
{
    void back(String msg, int err);
}
