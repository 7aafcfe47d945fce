package kiv.spec

import kiv.util._
import kiv.prog.Proc
import kiv.expr.Xov

//Local variables at a label, along with the containing proc and specification.
case class LabelVars1(specname : String, optproc : Option[Proc], label : String, xovlist : List[Xov]) extends KivType
