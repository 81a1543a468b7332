/*
 * Contract for duplicating a value and for locking it against in-place change.
 */
package algebra2;

public interface Copyable
{
	Copyable copy();
	Copyable lock();
}
