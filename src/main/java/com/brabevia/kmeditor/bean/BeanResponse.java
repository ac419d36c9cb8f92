/*
 * Plain response holder pairing an integer error value with a message.
 */
package com.brabevia.kmeditor.bean;

public class BeanResponse {
    public int error;
    public String msg;
}
