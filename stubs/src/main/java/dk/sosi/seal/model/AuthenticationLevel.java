/*
 * Stand-in for the Seal library's AuthenticationLevel (not to be had here): only the level the callers use.
 */
package dk.sosi.seal.model;

public enum AuthenticationLevel {
    VOCES_TRUSTED_SYSTEM
}
