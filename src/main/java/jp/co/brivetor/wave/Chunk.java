/*
 * Empty base type that the header and chunk reader classes extend; it holds no state.
 */
package jp.co.brivetor.wave;

public class Chunk {
	
	public Chunk() {

	}
}
