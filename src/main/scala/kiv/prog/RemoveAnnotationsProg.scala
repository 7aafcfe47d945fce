package kiv.prog

import kiv.expr._
import kiv.util.Primitive

trait RemoveAnnotationsProg {
  self: Prog =>

  /**
   * Removes the annotations of the program, as selected by the settings in RemoveAnnotations:
   * assertions are kept only when keptSpecLemmaName names a spec and lemma they are relevant for,
   * labels only when keepLabels is set. An annotation left without label and assertions is
   * replaced by its program (Skip if it has none). Expression parts are left as they are; the
   * same instance is returned when nothing changed.
   */
  def rmAnnotations: PExpr = {
    def rm(pe: PExpr): PExpr = if (pe.exprp) pe else pe.rmAnnotations
    def rmopt(optpe: Option[PExpr]): Option[PExpr] = optpe match {
      case Some(pe) => val spe = rm(pe); if (spe eq pe) optpe else Some(spe)
      case None => optpe
    }
    this match {
      case Annotated(optlabel, optaction, assertionlist, optProg) =>
        val soptProg = rmopt(optProg)
        val keptassertions = RemoveAnnotations.keptSpecLemmaName.value match {
          case Some((specname, lemname)) => RemoveAnnotations.filterAssertions(assertionlist, specname, lemname)
          case None => Nil
        }
        val keptlabel = if (RemoveAnnotations.keepLabels.value) optlabel else None
        if (keptlabel.isEmpty) {
          // Without a label an annotation can carry neither program nor action, so the kept
          // assertions stand alone before the program.
          if (keptassertions.isEmpty) soptProg.getOrElse(Skip)
          else mkcompoundb2(Annotated(None, None, keptassertions, None), soptProg)
        }
        else if ((soptProg eq optProg) && keptassertions.length == assertionlist.length) this
        else Annotated(keptlabel, optaction, keptassertions, soptProg)
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        val soptProg = rmopt(optProg)
        if (!RemoveAnnotations.keepLabels.value) soptProg.getOrElse(Skip)
        else if (soptProg eq optProg) this
        else Labeled3(label, proc, optaction, substlist, soptProg)
      case al: AnyLet =>
        val svdl = Primitive.smapcar((vd: Vdecl) => vd match {
          case Vardecl(vari, term) => val sterm = rm(term); if (sterm eq term) vd else Vardecl(vari, sterm)
          case _ => vd
        }, al.vdl)
        al.AnyLet(svdl, rm(al.prog))
      case ac: AnyChoose => ac.AnyChoose(ac.choosevl, ac.simplebxp, rm(ac.prog), rm(ac.prog2))
      case Forall(forallvl, simplebxp, prog, optrgfair) =>
        val sprog = rm(prog)
        if (sprog eq prog) this else Forall(forallvl, simplebxp, sprog, optrgfair)
      case MatchProg(matchVar, matchCases) =>
        val smatchCases = Primitive.smapcar((mc: MatchCase) => {
          val sprog = rm(mc.prog)
          if (sprog eq mc.prog) mc else MatchCase(mc.matchPat, sprog)
        }, matchCases)
        if (smatchCases eq matchCases) this else MatchProg(matchVar, smatchCases)
      case Parasg1(asgs) =>
        val sasgs = Primitive.smapcar((a: Assign) => a match {
          case Asg(vari, term) => val sterm = rm(term); if (sterm eq term) a else Asg(vari, sterm)
          case _ => a
        }, asgs)
        if (sasgs eq asgs) this else Parasg1(sasgs)
      case ReturnAsg(optXov, body) =>
        val sbody = rm(body)
        if (sbody eq body) this else ReturnAsg(optXov, sbody)
      // The programs without binders are handled part by part, their expressions are kept; calls,
      // assignments of expressions and the other atomic forms contain no annotations.
      case _ => ProgParts.map_plain(this, rm, (e: Expr) => e).getOrElse(this)
    }
  }
}
