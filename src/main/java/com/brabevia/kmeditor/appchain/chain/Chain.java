/*
 * Fluent chain node whose self method returns this same instance.
 */
package com.brabevia.kmeditor.appchain.chain;

import ext.chain.core.api.ChainNode;

public class Chain implements ChainNode {
    public Chain self() {
        return this;
    }
}
