/*
 * Joins Codec and CompositeCodec and requires each implementation to report a JsonFormat.
 */
package app.serial;

import codec.Codec;
import codec.CompositeCodec;

public interface PolymorphicBase extends Codec, CompositeCodec {
	public JsonFormat getFormat();
}
