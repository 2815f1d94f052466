package welroren.secsignerext;

/**
 * Marks the body that a Payload carries.
 */
public interface ParamsBase {

}
