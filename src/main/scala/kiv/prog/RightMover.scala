/*
 * Atomic mover type whose prep prints "right mover " at pos and whose movesRight returns true.
 */
package kiv.prog

import kiv.printer.Prepenv

case object RightMover 		 extends AtomicMoverType { def RightMover: AtomicMoverType = this; override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_rawstring("right mover ", pos); override def movesRight = true }
