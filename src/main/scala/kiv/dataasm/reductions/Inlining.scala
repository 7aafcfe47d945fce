package kiv.dataasm.reductions

import kiv.expr._
import kiv.prog._
import kiv.spec.{LabelRange, LabelRangedAssertions0}
import kiv.util.Typeerror

import scala.collection.mutable.ListBuffer

/**
 * Inlining of the calls of submachine procedures (inlinedecls) in the declarations of a Data ASM.
 * A call proc(t; y; z) becomes `let x = t in body[y, z / formal var and out params]`; the labels
 * of the inlined body get the call's label as prefix (label "_" inner label), and the assertions
 * that hold at a labeled inlined call are added for the labels of the inlined body.
 */
class Inlining(rawdecllist: List[Opdeclaration0], labassertions: List[LabelRangedAssertions0],
               inlinedecls: List[Procdecl], threadid: Xov) {

  private val inlinemap: Map[Proc, Procdecl] = inlinedecls.map(pd => pd.proc -> pd).toMap

  /** For each labeled inlined call: the call's label and the labels of the inlined body. */
  private val inlinedLabels = ListBuffer[(String, List[String])]()

  /** The declarations with all calls of the inlined procedures replaced by their bodies. */
  lazy val inlineCalls: List[Opdeclaration0] = rawdecllist.map(decl => {
    val pd = decl.declprocdecl
    decl.copy(declprocdecl = pd.copy(prog = inline(pd.prog, pd.proc, None, Set())))
  })

  /** The assertions holding at a labeled inlined call, for the labels of the inlined body. */
  def getInlinedLabassertions: List[LabelRangedAssertions0] = {
    inlineCalls
    inlinedLabels.toList.flatMap { case (calllabel, newlabels) =>
      if (newlabels.isEmpty) Nil
      else labassertions.filter(lra => lra.labelrangelist.exists(_.matchedlabels(List(calllabel)).nonEmpty))
        .map(lra => LabelRangedAssertions0(lra.specname, lra.instname, newlabels.map(l => LabelRange(l, l)), lra.assertions))
    }
  }

  private def labelsOf(pe: PExpr): List[String] = pe match {
    case Labeled3(label, _, _, _, optProg) => label :: optProg.toList.flatMap(labelsOf)
    case prog: Prog => prog.direct_pexprs.flatMap(labelsOf)
    case _ => Nil
  }

  /** The body of the called procedure for the call, with labels prefixed and owned by the caller. */
  private def inlinedBody(pd: Procdecl, apl: Apl, caller: Proc, calllabel: Option[String], active: Set[Proc]): PExpr = {
    val fpl = pd.fpl
    val refformals = fpl.fvarparams ++ fpl.foutparams
    val refactuals = (apl.avarparams ++ apl.aoutparams).map {
      case x: Xov => x
      case e => throw Typeerror("Cannot inline call of " + pd.proc + ": reference argument " + e + " is no variable")
    }
    val body0 = if (refformals.isEmpty) pd.prog else pd.prog.replace_prog(refformals, refactuals, true)
    val body1 = inline(relabel(body0, calllabel, caller), caller, calllabel, active + pd.proc)
    val body =
      if (fpl.fvalueparams.isEmpty) body1
      else Let(fpl.fvalueparams.zip(apl.avalueparams).map { case (x, t) => Vardecl(x, t) }, body1)
    calllabel.foreach(l => inlinedLabels += ((l, labelsOf(body))))
    body
  }

  /** Prefixes the labels of an inlined body with the call's label; the labels belong to caller. */
  private def relabel(pe: PExpr, calllabel: Option[String], caller: Proc): PExpr = pe match {
    case Labeled3(label, _, optaction, substlist, optProg) =>
      Labeled3(calllabel.map(_ + "_" + label).getOrElse(label), caller, optaction, substlist,
        optProg.map(relabel(_, calllabel, caller)))
    case prog: Prog => mapProg(prog, relabel(_, calllabel, caller))
    case _ => pe
  }

  private def inline(pe: PExpr, caller: Proc, label: Option[String], active: Set[Proc]): PExpr = pe match {
    case Call(proc, apl) if inlinemap.contains(proc) && !active.contains(proc) =>
      inlinedBody(inlinemap(proc), apl, caller, label, active)
    case Labeled3(l, proc, optaction, substlist, optProg) =>
      Labeled3(l, proc, optaction, substlist, optProg.map(inline(_, caller, Some(l), active)))
    case prog: Prog => mapProg(prog, inline(_, caller, None, active))
    case _ => pe
  }

  /** Applies f to the direct subprograms of the structured statements. */
  private def mapProg(prog: Prog, f: PExpr => PExpr): PExpr = prog match {
    case Comp(p, q) => Comp(f(p), f(q))
    case If0(bxp, p, q) => If0(bxp, f(p), q.map(f))
    case Itlif0(bxp, p, q) => Itlif0(bxp, f(p), q.map(f))
    case While(bxp, p) => While(bxp, f(p))
    case Itlwhile(bxp, p) => Itlwhile(bxp, f(p))
    case Let(vdl, p) => Let(vdl, f(p))
    case Itllet(vdl, p) => Itllet(vdl, f(p))
    case Choose(vl, bxp, p, q) => Choose(vl, bxp, f(p), f(q))
    case Itlchoose(vl, bxp, p, q) => Itlchoose(vl, bxp, f(p), f(q))
    case Atomic(mt, bxp, p) => Atomic(mt, bxp, f(p))
    case Loop(p, cxp) => Loop(f(p), cxp)
    case Pstar(p) => Pstar(f(p))
    case Annotated(optlabel, optaction, assertions, optProg) => Annotated(optlabel, optaction, assertions, optProg.map(f))
    case Labeled3(l, proc, optaction, substlist, optProg) => Labeled3(l, proc, optaction, substlist, optProg.map(f))
    case _ => prog
  }
}
