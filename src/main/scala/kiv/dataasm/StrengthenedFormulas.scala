/*
 * Selects the strengthened formulas, from which the proof-obligation goals are built.
 */
package kiv.dataasm

case object StrengthenedFormulas extends POFormulasOptions
