/*
 * Atomic mover type whose prep prints an empty string and which overrides neither direction flag.
 */
package kiv.prog

import kiv.printer.Prepenv

case object NoMover 		 extends AtomicMoverType { def NoMover: AtomicMoverType = this; override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_rawstring(""        , pos) }
