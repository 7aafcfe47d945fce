package kiv.dataasm.reductions

import kiv.dataasm.Utils
import kiv.expr.PExpr
import kiv.prog._
import kiv.prog.LabelOptions.LabelOptions
import kiv.spec.Spec

/**
 * Helpers for reduced Data ASMs: declarations of submachines, simple atomic steps and the
 * labelling of declarations.
 */
object Reduced {

  /**
   * The procedure declarations of the sub specifications (the submachines, and theirs in turn) of
   * the given specifications, by procedure. A procedure declared at several places keeps the
   * declaration found first (the nearest one).
   */
  def getSubspecDeclarations(specs: List[Spec]): Map[Proc, Procdecl] = {
    def rec(sps: List[Spec], acc: Map[Proc, Procdecl]): Map[Proc, Procdecl] =
      if (sps.isEmpty) acc else {
        val subs = sps.flatMap(sp => sp.speclist)
        val acc2 = subs.foldLeft(acc)((a, sub) =>
          sub.decllist.foldLeft(a)((a1, decl) => {
            val pd = decl.declprocdecl
            if (a1.contains(pd.proc)) a1 else a1 + (pd.proc -> pd)
          }))
        rec(subs, acc2)
      }
    rec(specs, Map())
  }

  /**
   * A program that can be executed as one step inside an atomic block without blocking: an
   * atomic block with guard true, or a single step (Utils.isSinglestep) whose alternatives and
   * bodies are such steps.
   */
  def isSimpleAtomic(prog: PExpr): Boolean = prog match {
    case Atomic(_, guard, _) => guard.truep
    case Itlif(_, prog1, prog2) => isSimpleAtomic(prog1) && isSimpleAtomic(prog2)
    case Itlchoose(_, _, prog1, prog2) => isSimpleAtomic(prog1) && isSimpleAtomic(prog2)
    case Itllet(_, prog1) => isSimpleAtomic(prog1)
    case _ => Utils.isSinglestep(prog)
  }

  /**
   * Labels the program of a declaration (ProgLabelling.labelProg) with the label prefix given
   * for its procedure; a declaration without prefix is returned unchanged. The variables visible
   * at the labels are the parameters of the procedure.
   */
  def labelConcurrentDeclaration(decl: Opdeclaration0, prefixes: Map[Symbol, Option[String]], lbloptions: LabelOptions): Opdeclaration0 = {
    val pd = decl.declprocdecl
    prefixes.getOrElse(pd.proc.procsym, None) match {
      case Some(prefix) =>
        val newprog = ProgLabelling.labelProg(pd.prog, prefix, pd.proc, pd.fpl.allparams, lbloptions)
        decl.copy(declprocdecl = pd.copy(prog = newprog))
      case None => decl
    }
  }
}
