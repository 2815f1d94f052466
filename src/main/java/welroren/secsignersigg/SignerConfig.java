package welroren.secsignersigg;

/**
 * Possible modes of operation for the signer.
 */
public enum SignerConfig
{
		/**
		 * Declaration order fixes each constant's ordinal and its position in values().
		 */
		CONFIG_A, 

		CONFIG_B,      
        
		CONFIG_C
}
