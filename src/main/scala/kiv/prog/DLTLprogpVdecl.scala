/*
 * Checks a variable declaration, with or without an initial term, against the sequential, DL and
 * TL fragments. DLp requires a non-flexible variable. TLp requires a dynamic one and throws a
 * Typeerror naming the variable otherwise.
 */
package kiv.prog

import kiv.printer.Prettyprint.lformat
import kiv.util._

trait DLTLprogpVdecl {this: Vdecl =>

  def seqprogp:Boolean = this match {
    case Vardecl(v, term) => term.seqprogp
    case Rvardecl(v) => true
  }

  def DLp:Boolean = this match {
    case Vardecl(v, term) => !v.flexiblep && term.DLp
    case Rvardecl(v) => !v.flexiblep
  }

  def TLp:Boolean = this match {
    case Vardecl(v, term) => if(v.dynxovp) term.TLp else throw Typeerror(List(lformat("variable '~A' is not a dynamic variable in variable declaration '~A'!", v, this)))
    case Rvardecl(v) => if(v.dynxovp) true else throw Typeerror(List(lformat("variable '~A' is not a dynamic variable in variable declaration '~A'!", v, this)))
  }

}
