package welroren.secsignerext;

/**
 * This is an empty marker interface.
 */
public interface XmlMarker {

}
