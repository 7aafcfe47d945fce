/*
 * Systemstate variant whose sole field overrides cntexp; case-class equality compares only that
 * flag.
 */
package kiv.kivstate

case class Nounitstate(override val cntexp : Boolean) extends Systemstate
