/*
 * Chain node whose withText ignores its text and returns this instance.
 */
package com.brabevia.kmeditor.appchain.chain;

import ext.chain.core.api.ChainNode;

public class NamedChain implements ChainNode {
    public NamedChain withText(String text) {
        return this;
    }
}
