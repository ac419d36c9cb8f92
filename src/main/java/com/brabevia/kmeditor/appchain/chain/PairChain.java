/*
 * Chain node whose start and finish calls both return this instance unchanged.
 */
package com.brabevia.kmeditor.appchain.chain;

import ext.chain.core.api.ChainNode;

public class PairChain implements ChainNode {
    public PairChain start() {
        return this;
    }

    public PairChain finish() {
        return this;
    }
}
