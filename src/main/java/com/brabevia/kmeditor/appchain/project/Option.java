/*
 * Plain holder for one option: its label, value, hint text and an enabled flag.
 */
package com.brabevia.kmeditor.appchain.project;

/**
 * 单个选项
 */
public class Option {
    public String label;
    public String value;
    public String hint;
    public boolean enabled;
}
