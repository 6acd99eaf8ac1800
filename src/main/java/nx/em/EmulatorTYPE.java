/*
 * Destinations that Emulator.getDestination can assign to an incoming message.
 */
package nx.em;

public enum EmulatorTYPE {
	
	SPI_NX, ETH3, eCOM1, eCOM2, PLAIN_OMX, UKNOWN
	
}
