package ext.chain.core.api;

/**
 * Marker of the app-chain events (Chain, PairChain, NamedChain, NamedPairChain) that the chain
 * data classes post on the event bus when their data changes.
 */
public interface ChainNode {
}
