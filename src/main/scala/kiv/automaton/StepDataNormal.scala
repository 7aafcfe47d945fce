/*
 * StepData case class holding only two labels and the gsunchanged flag.
 */
package kiv.automaton

case class StepDataNormal(label : String, nextLabel : String, gsunchanged : Boolean) extends StepData
