package welroren.secsignerext;

/**
 * Marks the key pairs of a key exchange.
 */
public interface KeyPairParams {

}
