/*
 * Abstract type in the ads package with no members or behaviour.
 */
package us.evveno.android.ads;

public abstract class AdBase {
}
