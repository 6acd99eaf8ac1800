/*
 * Mutable holder for a selected object's region, number, value, pin flag and text.
 */
package nx.em;

public class SelectedObject {
	public int regionType = 0;
	public int objNumber = 1;
	public float currValue = 0;
	boolean isPinned = false;
	String text = "???";
}
