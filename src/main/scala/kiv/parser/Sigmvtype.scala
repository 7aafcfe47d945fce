/*
 * Holds one mutable global flag that starts false and that any code may change.
 */
package kiv.parser

object Sigmvtype {
	var onlytopvars: Boolean = false
}
