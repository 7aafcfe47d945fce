/*
 * Computes the list of variables that a program or program expression may assign. A PExpr that is
 * a program is handed to asgv_prog, a plain expression contributes nothing, and an application
 * combines the results for its function and all its arguments. asgv_prog recurses over each
 * program form and joins the results of its subprograms. Variables bound locally by let, choose,
 * forall or match patterns are taken out of the body's result.
 */
package kiv.prog

import kiv.expr.{Xov, Expr, PAp, PExpr}
import kiv.util._

trait AsgvPExpr { self: PExpr =>
  /**
   * asgvars is only an alias for asgv.
   */
  def asgvars : List[Xov] = asgv
  def asgv: List[Xov] = this match {
    case progpr : Prog => progpr.asgv_prog
    case expr : Expr => List()
    case PAp(pfct, ptermlist) => Primitive.detunionmap_eq((_ : PExpr).asgv, pfct :: ptermlist)
  }
}

trait AsgvProg { self: Prog =>
  /**
   * Every left-hand variable counts, but terms are searched for nested assignments only in
   * assignments where asgp holds.
   */
  def asgv_parasg1 : List[Xov] = { val asgs = assignlist1.filter(_.asgp)
  (Primitive.detunion(assignlist1.map(_.vari), Primitive.detunionmap_eq((x : Assign) => x.term.asgv, asgs)))}

  def asgv_prog : List[Xov] = self match {
    case Skip => Nil
    case Abort => Nil
    case _:Parasg1 => asgv_parasg1
    case comp:Comp => Destrfuns.destrunion_eq(comp.prog1.asgv, comp.prog2.asgv)
    // A missing else branch is treated as Skip, so it adds nothing.
    case if0:If0 => Destrfuns.destrunion_eq(if0.prog1.asgv,if0.optprog2.getOrElse(Skip).asgv)
    // Each handler's result is folded in order onto the try body's result.
    case trycatch:TryCatch => Destrfuns.destrunion_eq(trycatch.prog.asgv,trycatch.handlers.foldLeft[List[Xov]](List[Xov]()){case (asgv,handle) =>
      Destrfuns.destrunion_eq(asgv,handle.prog.asgv)})
    case _:Throw0 => Nil
    case matchprog:MatchProg =>
      // variables bound by the case patterns are not counted as assigned
      val boundedvars = Destrfuns.nreverse(Primitive.adjoinmap((x : MatchCase,y:List[Xov]) => x.vrs_matchcasepat(y), matchprog.matchCases,List[Xov]()))
      val modifiedvars = Primitive.detunionmap_eq((x:MatchCase) => x.prog.asgv, matchprog.matchCases)
      Destrfuns.destrdifference_eq(modifiedvars, boundedvars)
    // The test bxp is searched as well, because an expression may contain programs that assign.
    case anyif:AnyIf => Destrfuns.destrunion_eq(Destrfuns.destrunion_eq(anyif.prog1.asgv, anyif.prog2.asgv), anyif.bxp.asgv)
    case anywhile:AnyWhile => Destrfuns.destrunion_eq(anywhile.prog.asgv, anywhile.bxp.asgv)
    case loop:Loop => loop.prog.asgv
    case Call(_,apl) =>
      val valueAsgVars = Primitive.detunionmap_eq((_:PExpr).asgv, apl.avalueparams)
      // Var and out actuals count through their top_fctvar, while value actuals count only what
      // evaluating them assigns.
      val varOutAsgVars = (apl.avarparams.map(_.top_fctvar) ::: apl.aoutparams.map(_.top_fctvar))
      Primitive.detunion_eq(valueAsgVars, varOutAsgVars)
    case Bcall(_,apl,_) =>
      val valueAsgVars = Primitive.detunionmap_eq((_:PExpr).asgv, apl.avalueparams)
      val varOutAsgVars = (apl.avarparams.map(_.top_fctvar) ::: apl.aoutparams.map(_.top_fctvar))
      Primitive.detunion_eq(valueAsgVars, varOutAsgVars)
    case anylet:AnyLet =>
      // The names of all declarations are local and are removed from the body's result, yet the
      // initialising terms of vardeclp declarations are still searched.
      val vvs = Destrfuns.nreverse(Primitive.adjoinmap((_ : Vdecl).vrs_vdeclvar(_ : List[Xov]), anylet.vdl, List[Xov]()))
      val varsProgTerms = Primitive.detunionmap_eq((_:Vdecl).term.asgv, anylet.vdl.filter(_.vardeclp))
      Primitive.detunion_eq(Destrfuns.destrdifference_eq(anylet.prog.asgv, vvs), varsProgTerms)
    case anychoose:AnyChoose =>
      val vlvars = Destrfuns.nreverse(Primitive.adjoinmap((_ : Expr).vrs(_ : List[Xov]), anychoose.choosevl, List[Xov]()))
      Destrfuns.destrunion_eq(Destrfuns.destrdifference_eq(anychoose.prog.asgv, vlvars), anychoose.prog2.asgv)
    case Forall(forallvl,_,prog,_) =>
      val vlvars = Destrfuns.nreverse(Primitive.adjoinmap((_ : Expr).vrs(_ : List[Xov]), forallvl, List[Xov]()))
      Destrfuns.destrdifference_eq(prog.asgv, vlvars)
    case Pblocked => Nil
    case pstar:Pstar => pstar.prog.asgv
    case when:When => when.prog.asgv
    case intpar:IntPar => Destrfuns.destrunion_eq(intpar.prog1.asgv,intpar.prog2.asgv)
    case anypar:AnyPar => Destrfuns.destrunion_eq(anypar.prog1.asgv,anypar.prog2.asgv)
    case Await(_) => Nil
    case anypor:AnyPor => Destrfuns.destrunion_eq(anypor.prog1.asgv,anypor.prog2.asgv)
    case atomic:Atomic => atomic.prog.asgv
    // Every flexible variable of the formula counts as assigned.
    case exprprog:Exprprog => exprprog.fma.vars.filter(_.flexiblep)
    // Unlike Call, the value arguments are not searched here.
    case Precall(_,apl) => apl.avarparams.map(_.top_fctvar):::apl.aoutparams.map(_.top_fctvar)
    case ReturnProg(_, returnexpr) => returnexpr match {
      case None => Nil
      case Some(expr) => expr.asgv
    }
    case Annotated(_,_,_,Some(prog)) => prog.asgv
    case Annotated(_,_,_,None) => Nil
    case Labeled3(_,_,_,_,Some(prog)) => prog.asgv
    case Labeled3(_,_,_,_,None) => Nil
    case ReturnAsg(optXov,body) =>
      optXov match {
        case None => body.asgv
        // The result variable x is put first, and any occurrence of x that is the same object is
        // dropped from the body's list. For example, a body giving [y, x] yields [x, y].
        case Some(x) => x::Destrfuns.delete_if((y : Xov) => y.eq(x), body.asgv)
      }

  }
}
