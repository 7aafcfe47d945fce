/*
 * Gathers every variable a program mentions by folding one accumulator list through the allvrs of
 * its parts. Forms that introduce variables add them before going into the expressions and
 * subprograms they scope.
 */
package kiv.expr

import kiv.util._
import kiv.prog._

trait AllvarsProg {
  self : Prog =>

  /**
   * Adjoins all variables of the program to vars: assigned, declared, chosen and bound ones as
   * well as those read in its expressions.
   */
  def allvrs(vars : List[Xov]) : List[Xov] = {
    def parts(vs : List[Xov], pes : List[PExpr]) : List[Xov] = pes.foldLeft(vs)((v, pe) => pe.allvrs(v))
    def adjoin(vs : List[Xov], xs : List[Xov]) : List[Xov] = xs.foldLeft(vs)((v, x) => Primitive.adjoin_eq(x, v))
    this match {
      case Parasg1(asgs) => asgs.foldLeft(vars)((v, a) => a.allvrs(v))
      case al : AnyLet => al.prog.allvrs(al.vdl.foldLeft(vars)((v, vd) => vd.allvrs(v)))
      case ac : AnyChoose => parts(adjoin(vars, ac.choosevl), List(ac.simplebxp, ac.prog, ac.prog2))
      case Forall(forallvl, simplebxp, prog, _) => parts(adjoin(vars, forallvl), List(simplebxp, prog))
      case MatchProg(matchVar, matchCases) =>
        // The match variable is added once, then each case adds its pattern's variables before
        // those of its body.
        matchCases.foldLeft(Primitive.adjoin_eq(matchVar, vars))((v, mc) => mc.prog.allvrs(mc.matchPat.allvrs(v)))
      case Call(_, apl) => parts(vars, apl.allparams)
      case Bcall(_, apl, cxp) => parts(vars, apl.allparams :+ cxp)
      case Precall(_, apl) => parts(vars, apl.allparams)
      case ReturnAsg(optXov, body) => body.allvrs(adjoin(vars, optXov.toList))
      // Every other kind of program falls back on its direct program expressions.
      case _ => parts(vars, direct_pexprs)
    }
  }
}
