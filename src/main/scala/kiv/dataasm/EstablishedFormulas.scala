/*
 * Selects just the established formulas, from which the "-established" axioms are built.
 */
package kiv.dataasm

case object EstablishedFormulas extends POFormulasOptions
