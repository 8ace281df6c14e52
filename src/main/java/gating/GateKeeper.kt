/*
 * Immutable named boolean flag; the registry keys each one by its name.
 */
package gating

data class GateKeeper(val name: String, val value: Boolean)
