/*
 * Pairs a Symbol value with its source location.
 */
package kiv.parser

case class SymbolAndLocation(sym: Symbol, override val loc: Location) extends AnySymAndLocation
