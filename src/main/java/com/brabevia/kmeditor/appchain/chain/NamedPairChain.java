/*
 * Chain node whose withText and finish both return this same instance; the text passed in is
 * ignored.
 */
package com.brabevia.kmeditor.appchain.chain;

import ext.chain.core.api.ChainNode;

public class NamedPairChain implements ChainNode {
    public NamedPairChain withText(String text)
    {
        return this;
    }

    public NamedPairChain finish()
    {
        return this;
    }
}
