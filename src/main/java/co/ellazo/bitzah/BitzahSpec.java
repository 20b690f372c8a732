/*
 * Holds a palette name together with the frame size a filter takes before processing and the size
 * it gives after, as filled in by BitzahLib.
 */
package co.ellazo.bitzah;

public class BitzahSpec {
	// Size before processing
	public int preWidth, preHeight;
	
	// Size after processing
	public int postWidth, postHeight;
	
	public String palette;
	
	public BitzahSpec(String palette, int preWidth, int preHeight, int postWidth, int postHeight) {
		this.palette = palette;
		this.preWidth = preWidth;
		this.preHeight = preHeight;
		this.postWidth = postWidth;
		this.postHeight = postHeight;
		
	}
}
