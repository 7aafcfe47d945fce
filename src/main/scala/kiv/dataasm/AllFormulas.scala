/*
 * Selects both strengthened and established formulas, which the proof-obligation assumptions use.
 */
package kiv.dataasm

case object AllFormulas extends POFormulasOptions
