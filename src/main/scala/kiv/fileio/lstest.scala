/*
 * Holds debugging switches, and only show can be changed.
 */
package kiv.fileio

object lstest {
	val verbose = false
	val debug = false
	var show = false
	val debugconv = false
}
