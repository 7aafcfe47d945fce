/*
 * Atomic mover type whose prep prints "left mover " at pos and whose movesLeft returns true.
 */
package kiv.prog

import kiv.printer.Prepenv

case object LeftMover 		 extends AtomicMoverType { def LeftMover: AtomicMoverType = this; override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_rawstring("left mover ", pos); override def movesLeft = true }
