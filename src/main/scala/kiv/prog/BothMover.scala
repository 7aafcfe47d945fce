/*
 * Atomic mover type whose movesLeft and movesRight both return true, and whose prep prints "both
 * mover " at pos.
 */
package kiv.prog

import kiv.printer.Prepenv

case object BothMover 		 extends AtomicMoverType { def BothMover: AtomicMoverType = this; override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_rawstring("both mover ", pos); override def movesLeft = true; override def movesRight = true }
