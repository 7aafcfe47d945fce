/*
 * Builds generator declarations only after checking their shape, and raises a Typeerror when a
 * check fails. mkgen validates its sorts, constants and functions before constructing a Gen.
 * mkpregen only requires that both of its lists are non-empty.
 */
package kiv.spec

import kiv.expr._
import kiv.parser.PreGen
import kiv.util.Typeerror

object GenConstrs {

  def mkgen(gensortli:List[Type], genconstli:List[NumOp], genfctli:List[Op], freep:Boolean) : Gen = {
     // Rejects an empty sort list, having neither constants nor functions, and non-polymorphic
     // sorts. Each constant must be a constant or numeral, and each function a non-constant
     // operation, whose type or target type is one of the listed sorts.
     if (gensortli==List() || (genconstli==List() && genfctli==List()) ||
	 !gensortli.forall(_.polysortp) ||
	 !genconstli.forall(x=>(x.constp || x.numeralp) && x.typ.polysortp && gensortli.contains(x.typ)) ||
	 !genfctli.forall(x=>x.opp && !x.constp && x.targettype.polysortp && gensortli.contains(x.targettype)))
       throw Typeerror(List("dynamic type error in mkgen"))
     Gen(gensortli, genconstli, genfctli, freep)
   }

  def mkpregen(gensortli:List[Type], genopli:List[NumOp], freep:Boolean) : PreGen = {
     if (gensortli==List() || genopli==List())
       throw Typeerror(List("dynamic type error in mkpregen"))
     new PreGen(gensortli, genopli, freep)
   }

}
