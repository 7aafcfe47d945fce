/*
 * Gives the types that an expression or procedure stands for as a mapping target, or None for an
 * expression with free variables.
 */
package kiv.spec

import kiv.expr._
import kiv.module._
import kiv.signature.GlobalSig
import kiv.util.Primitive

trait CheckInstspecExprorproc { this : Exprorproc =>

  // Attribute typelist_of_eop (Query)
  def typelist_of_eop : Option[List[Type]] =
    if(isprocp) {
      val p = proc
      val mvals = Primitive.copy_list(p.proctype.mvalueparams)
      val mvars = Primitive.copy_list(p.proctype.mvarparams)
      val mouts = Primitive.copy_list(p.proctype.moutparams) :::
        (if(p.proctype.resulttype == GlobalSig.unit_type) Nil else List(p.proctype.resulttype))
      val args = mvals:::mvars
      val results = mvars:::mouts
      // Var params count as both arguments and results, and a non-unit result type is added after
      // the out params. If there are arguments, each result type becomes a function type from all
      // the arguments to that result.
      Some(if (args.isEmpty) results
      else results.map(mvar => Type.mkfuntype(args, mvar)))
    }
    else if(expr.free.isEmpty)
      Some(List(expr.typ))
    else
      None
}
