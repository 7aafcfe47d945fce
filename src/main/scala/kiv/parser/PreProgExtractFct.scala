/*
 * Walks a parsed program to answer the PreExpr queries. parts lists the expressions and
 * subprograms directly under each program kind, and almost every query recurses over those parts.
 * Some queries also add the node itself when it matches: annotations, returns, thrown operations,
 * calls and meta-variables. Free variables are handled differently: let, choose and forall add
 * their bound variables before descending, and let and choose limit them to the body.
 */
package kiv.parser

import kiv.expr._
import kiv.prog.Proc
import kiv.util.Primitive

/**
 * The PreExpr traversals for programs. A program's parts are its expressions and subprograms
 * (parts), in source order; most queries collect over them. Let, choose and forall bind their
 * variables in getFreePreXovs.
 */
trait PreProgExtractFct {
  // The self type restricts this trait to PreProg, so every `this match` below sees only program
  // kinds.
  this: PreProg =>

  private def assignParts(asg: PreAssign): List[PrePExpr] = asg match {
    case PreAsg(x, t) => List(x, t)
    // For a PreRasg only the variable x becomes a part; its second field is not traversed.
    case PreRasg(x, _) => List(x)
    case PreCasg(x, t) => List(x, t)
  }

  /**
   * The order is value, var, then out parameters.
   */
  private def aplParts(apl: PreApl): List[PrePExpr] = apl.avalueparams ++ apl.avarparams ++ apl.aoutparams

  private def vdeclParts(vd: PreVdecl): List[PrePExpr] = vd match {
    case PreVardecl(x, t) => List(x, t)
    case PreRvardecl(x) => List(x)
    // Any declaration other than the two plain forms falls back to its own getAllPreExprs.
    case _ => vd.getAllPreExprs
  }

  private def handlerParts(h: PreExceptionHandler): List[PrePExpr] = h match {
    // A handler with a resolved operation contributes that operation and its program; any other
    // handler contributes only its program.
    case PreOpHandler(op: PreOp, p, _) => List(op, p)
    case _ => List(h.prog)
  }

  /** The expressions and subprograms directly in this program, in source order. */
  def parts: List[PrePExpr] = this match {
    // The match has no catch-all case. A program kind not listed here raises a MatchError at run
    // time, so adding a kind requires adding a case.
    case _: NullaryPreProg => Nil
    case PreAtomic(_, _, expr, prog) => List(expr, prog)
    case p: BinaryPreProg => List(p.prog1, p.prog2)
    case p: Interleaving => List(p.label1, p.prog1, p.label2, p.prog2)
    // prog2 is the optional else branch; when it is None, only the test and the then branch
    // remain.
    case p: PreAnyIf => p.bxp :: p.prog1 :: p.prog2.toList
    case _: PreProgMetaVariable => Nil
    case PreLoop(_, prog, _, cxp) => List(prog, cxp)
    case PreParasg1(asgs) => asgs.flatMap(assignParts)
    case PreParasg3(asgs1, _, asgs2) => (asgs1 ++ asgs2).flatMap(assignParts)
    case PreCall(_, apl) => aplParts(apl)
    case PreBcall(_, apl, cxp) => aplParts(apl) :+ cxp
    case PreReturnAsg(optxov, body) => optxov.toList :+ body
    case PreAwait(_, bxp) => List(bxp)
    case PreExprprog(_, fma, _) => List(fma)
    case PreThrow(op: PreOp, _) => List(op)
    // Throwing anything other than a PreOp yields no parts.
    case PreThrow(_, _) => Nil
    // Only a written handler list adds handler parts; any other ehl contributes none.
    case PreTryCatch(prog, ehl, _, _) => prog :: (ehl match {
      case PreEhl1(handlers) => handlers.flatMap(handlerParts)
      case _ => Nil
    })
    case p: UnaryPreProg => List(p.prog)
    case p: PreAnyWhile => List(p.bxp, p.prog)
    case p: PreAnyChoose => p.patchoosevl.getAllPreExprs ++ (p.bxp :: p.prog :: p.prog2.toList)
    case p: PreForall => p.vl.getAllPreExprs ++ List(p.expr, p.prog)
    // The parts are the declarations of the first list, then for a PreVdl3 those of its second
    // list, then the body. The middle field of PreVdl3 is not traversed.
    case p: PreAnyLet => p.patvdl.patvdecllist1.flatMap(vdeclParts) ++ (p.patvdl match {
      case PreVdl3(_, _, vds2) => vds2.flatMap(vdeclParts)
      case _ => Nil
    }) :+ p.prog
    case PreMatchProg(matchvar, cases, _) => matchvar :: cases.flatMap(c => List(c.matchPat, c.prog))
    case p: PreAnnotated => p.optaction.toList ++ p.assertions.assertionlist.flatMap(_.getAllPreExprs) ++ p.optProg.toList
    case p: PreLabeled => p.optProg.toList
    case p: PreReturnProg => p.optreturnexpr.toList
    case p: PrePrecall => p.optthisarg.toList ++ aplParts(p.preapl)
  }

  /** Variables bound by the program (let, choose, forall) for its subprograms. */
  private def boundHere: List[Xov] = {
    // Choose and forall bind every expression of their variable list; a let binds only the
    // variables among its declarations, not their terms.
    val vars: List[PreExpr] = this match {
      case p: PreAnyChoose => p.patchoosevl.getAllPreExprs
      case p: PreForall => p.vl.getAllPreExprs
      case p: PreAnyLet => p.patvdl.getAllPreExprs.collect { case x: PreAnyXov => x }
      case _ => Nil
    }
    // Only PreXov entries count; other PreAnyXov kinds bind nothing here.
    vars.collect { case x: PreXov => x.xov }
  }

  def getAllPreExprs: List[PreExpr] = parts.flatMap(_.getAllPreExprs)

  def getAllPreAnyXov: List[PreAnyXov] = parts.flatMap(_.getAllPreAnyXov)

  def getAllPreXov: List[PreXov] = parts.flatMap(_.getAllPreXov)

  def getAllPreTypes: List[PreType] = parts.flatMap(_.getAllPreTypes)

  def getFreePreXovs: List[PreXov] = getFreePreXovs(List())

  def getFreePreXovs(boundXovs: List[Xov]): List[PreXov] = {
    // bound joins the caller's bound variables with this program's own, for use inside the
    // subprograms.
    val bound = Primitive.detunion_eq(boundXovs, boundHere)
    this match {
      // the declared variables of a let are bound in the body only, the terms see the outer ones
      case p: PreAnyLet =>
        val decls = p.patvdl.patvdecllist1 ++ (p.patvdl match { case PreVdl3(_, _, vds2) => vds2 case _ => Nil })
        // Example: in let x = y in x + z, the term y is checked against the outer bound list, and
        // the body is checked with x added. The free variables are therefore y and z.
        decls.flatMap {
          case PreVardecl(_, t) => t.getFreePreXovs(boundXovs)
          case _ => Nil
        } ++ p.prog.getFreePreXovs(bound)
      // the chosen variables are bound in the test and body only, the ifnone branch sees the outer ones
      case p: PreAnyChoose =>
        (p.patchoosevl.getAllPreExprs ++ List(p.bxp, p.prog)).flatMap(_.getFreePreXovs(bound)) ++
          p.prog2.toList.flatMap(_.getFreePreXovs(boundXovs))
      // Every other program passes the combined bound list to all its parts.
      case _ => parts.flatMap(_.getFreePreXovs(bound))
    }
  }

  def getAllPreNumint: List[PreNumint] = parts.flatMap(_.getAllPreNumint)

  def getAllPreNumstring: List[PreNumstring] = parts.flatMap(_.getAllPreNumstring)

  def getAllPreAnnotations: List[PreAnnotated] = this match {
    // Each annotation is listed before the ones nested inside it.
    case p: PreAnnotated => p :: parts.flatMap(_.getAllPreAnnotations)
    case _ => parts.flatMap(_.getAllPreAnnotations)
  }

  def getAllPreReturns: List[PreReturnProg] = this match {
    case p: PreReturnProg => p :: parts.flatMap(_.getAllPreReturns)
    case _ => parts.flatMap(_.getAllPreReturns)
  }

  def getAllPreOp: List[PreOp] = this match {
    // A throw of a PreOp returns just that operation; other operations are found only by recursing
    // into the parts.
    case PreThrow(op: PreOp, _) => List(op)
    case _ => parts.flatMap(_.getAllPreOp)
  }

  /**
   * The procedures called: those of calls, and of precalls whose name is a known procedure.
   */
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = {
    val own: List[PreProc] = this match {
      case PreCall(proc, _) => List(proc)
      case PreBcall(proc, _, _) => List(proc)
      // A precall adds a procedure only if its name is in knownProcs; an unknown name adds
      // nothing.
      case p: PrePrecall => knownProcs.get(p.procsym.sym.name).map(proc => PreProc(proc, p.procsym.loc)).toList
      case _ => Nil
    }
    // The node's own procedure comes before those of its parts.
    own ++ parts.flatMap(_.getAllPreProc(knownProcs))
  }

  def getAllMetaVars: List[PreMetaVariable] = this match {
    case mv: PreProgMetaVariable => List(mv)
    // The middle meta-variable of a PreParasg3 comes first, then any meta-variables in its
    // assignments.
    case PreParasg3(_, mv, _) => mv :: parts.flatMap(_.getAllMetaVars)
    case PreThrow(mv: PreOpmv, _) => List(mv)
    case PreTryCatch(_, ehl: PreEhlmv, _, _) => ehl :: parts.flatMap(_.getAllMetaVars)
    // Choose, forall and let ask their variable or declaration lists directly, because parts
    // flattens those lists into expressions, and meta-variables there would not be reached.
    case p: PreAnyChoose => p.patchoosevl.getAllMetaVars ++ (p.bxp :: p.prog :: p.prog2.toList).flatMap(_.getAllMetaVars)
    case p: PreForall => p.vl.getAllMetaVars ++ List(p.expr, p.prog).flatMap(_.getAllMetaVars)
    case p: PreAnyLet => p.patvdl.getAllMetaVars ++ p.prog.getAllMetaVars
    case _ => parts.flatMap(_.getAllMetaVars)
  }
}
