/*
 * Immutable record of four strings: name, spec, kind, typ.
 */
package kiv.communication

case class SigData(name : String, spec : String, kind : String, typ : String)
