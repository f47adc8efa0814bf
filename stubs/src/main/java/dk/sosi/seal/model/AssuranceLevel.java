/*
 * Stand-in for the Seal library's AssuranceLevel (not to be had here): the NSIS levels the callers use.
 */
package dk.sosi.seal.model;

public final class AssuranceLevel {

    public enum NSIS {
        Substantial, High
    }
}
