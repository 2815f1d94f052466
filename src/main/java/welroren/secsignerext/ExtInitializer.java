package welroren.secsignerext;

/**
 * Initializer of the extension classes; WinTools constructs it before it loads its native library.
 */
public class ExtInitializer {

}
