/*
 * Pairs a string value with its source location.
 */
package kiv.parser

case class StringAndLocation(str: String, override val loc: Location) extends AnySymAndLocation
