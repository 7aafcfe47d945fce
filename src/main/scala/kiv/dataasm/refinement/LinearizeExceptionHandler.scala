/*
 * Linearizes the program inside an exception handler and always builds a new handler of the same
 * kind.
 */
package kiv.dataasm.refinement
import kiv.prog._

trait LinearizeExceptionHandler { self: ExceptionHandler =>
  def linrize:ExceptionHandler= (this: ExceptionHandler) match {
    case p1@OpHandler(op1,prog)=>  val (sprog) = (prog.linrize ); OpHandler(op1,sprog)
    case p1@DefaultHandler(prog)=> val (sprog) = (prog.linrize);  DefaultHandler(sprog)
  }
}
