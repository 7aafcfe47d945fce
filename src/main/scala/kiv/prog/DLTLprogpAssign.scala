package kiv.prog

import kiv.printer.Prettyprint.lformat
import kiv.util._

trait DLTLprogpAssign {this: Assign =>
  def DLp:Boolean ={
    this match {
      case Asg(v, term) => !v.flexiblep && term.DLp
      case Rasg(v) => !v.flexiblep
      case Casg(v, term) => !v.flexiblep && term.DLexprp
    }
  }

  //Checks if valid assignment in temporal logic: dynamic var on lhs, TL term on rhs.
  def TLp:Boolean = this match {
    // For Asg and Casg, a non-dynamic left side throws a Typeerror instead of returning false.
    // Rasg returns false instead.
    case Asg(v, term) => if(v.dynxovp) term.TLp else throw Typeerror(List(lformat("variable '~A' is not a dynamic variable in assignment '~A'!", v, this)))
    case Rasg(v) => v.dynxovp
    case Casg(v, term) => if(!v.dynxovp) throw Typeerror(List(lformat("variable '~A' is not a dynamic variable in assignment '~A'!", v, this)))
      term.toExpr.DLexprp
  }  
}
