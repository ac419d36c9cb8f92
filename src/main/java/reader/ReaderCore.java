package reader;

/**
 * Declares no members; ReaderStub extends it without inheriting any behaviour.
 */
public abstract class ReaderCore {

}
