package welroren.secsignersigg;

/**
 * This is an empty marker interface.
 */
public interface FontSource {

}
