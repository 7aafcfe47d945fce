package kiv.expr

import kiv.prog._
import kiv.util.{Basicfuns, Primitive}

trait InstProg {
  self: Prog =>

  /**
   * Instantiates the program with subst and tysubst: the variables vs are excluded from the
   * substitution (so are variables bound inside the program, in their scope). A substituted term
   * that would be captured by a variable bound in the program fails. With selp an assigned
   * variable may be instantiated to an access form. Returns this when nothing changed.
   */
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): PExpr = {
    def pe(p: PExpr): PExpr = p.tlinst(vs, subst, tysubst, selp)
    def ex(e: Expr): Expr = e.tlinst(vs, subst, tysubst, selp)
    def vl(xs: List[Xov]): List[Xov] = {
      val sxs = xs.map(_.typesubst_xov(tysubst))
      if (Primitive.list_equals_eq(sxs, xs)) xs else sxs
    }
    // The scope of the bound variables bvs: they are excluded, and no substituted term may
    // mention them.
    def bound(bvs: List[Xov]): List[Xov] = {
      val vs1 = vs ++ bvs
      if ((subst -- vs1).exists(xt => !Primitive.disjoint_eq(xt._2.vars, bvs))) Basicfuns.fail()
      vs1
    }
    def pein(bvs: List[Xov], p: PExpr): PExpr = p.tlinst(bound(bvs), subst, tysubst, selp)
    def exin(bvs: List[Xov], e: Expr): Expr = e.tlinst(bound(bvs), subst, tysubst, selp)
    def aplinst(apl: Apl): Apl = ProgParts.map_apl(pe, ex, apl)

    this match {
      case Parasg1(asgs) =>
        val parasgvs = asgs.map(_.vari)
        val sasgsnew = asgs.map(a => a.tlinst(vs, subst -- vs, tysubst, parasgvs, selp))
        val sasgs = sasgsnew.map(_._1)
        val newvars = sasgsnew.flatMap(_._2)
        val sparasg = if (Primitive.list_equals_eq(sasgs, asgs)) this else Parasg1(sasgs)
        // Random values for access forms are bound to fresh variables around the assignment.
        if (newvars.isEmpty) sparasg else Itllet(newvars.map(Rvardecl(_)), sparasg)
      case al: AnyLet =>
        val svdl = Primitive.smapcar((vd: Vdecl) => {
          val svd = vd.tlinst_vdeclterm(vs, subst, tysubst, selp)
          val svari = vd.vari.typesubst_xov(tysubst)
          if (svari eq vd.vari) svd
          else svd match {
            case Vardecl(_, term) => Vardecl(svari, term)
            case _ => Rvardecl(svari)
          }
        }, al.vdl)
        al.AnyLet(svdl, pein(al.vdl.map(_.vari), al.prog))
      case ac: AnyChoose =>
        ac.AnyChoose(vl(ac.choosevl), exin(ac.choosevl, ac.simplebxp), pein(ac.choosevl, ac.prog), pe(ac.prog2))
      case Forall(forallvl, simplebxp, prog, optrgfair) =>
        val sforallvl = vl(forallvl)
        val ssimplebxp = exin(forallvl, simplebxp)
        val sprog = pein(forallvl, prog)
        if ((sforallvl eq forallvl) && (ssimplebxp eq simplebxp) && (sprog eq prog)) this
        else Forall(sforallvl, ssimplebxp, sprog, optrgfair)
      case Call(proc, apl) =>
        val sapl = aplinst(apl)
        if (sapl eq apl) this else Call(proc, sapl)
      case Bcall(proc, apl, cxp) =>
        val sapl = aplinst(apl)
        val scxp = ex(cxp)
        if ((sapl eq apl) && (scxp eq cxp)) this else Bcall(proc, sapl, scxp)
      case Precall(procsym, apl) =>
        val sapl = aplinst(apl)
        if (sapl eq apl) this else Precall(procsym, sapl)
      case TryCatch(prog, handlers) =>
        val sprog = pe(prog)
        val shandlers = Primitive.smapcar((h: ExceptionHandler) => h.tlinst(vs, subst, tysubst, selp), handlers)
        if ((sprog eq prog) && (shandlers eq handlers)) this else TryCatch(sprog, shandlers)
      case MatchProg(matchVar, matchCases) =>
        val smatchVar = matchVar.inst_xov(subst -- vs, tysubst) match {
          case x: Xov => x
          case _ => Basicfuns.fail()
        }
        val smatchCases = Primitive.smapcar((mc: MatchCase) => {
          val patvars = mc.matchPat.free
          val spat = mc.matchPat.tlinst(vs ++ patvars, subst, tysubst, selp)
          val sprog = pein(patvars, mc.prog)
          if ((spat eq mc.matchPat) && (sprog eq mc.prog)) mc else MatchCase(spat, sprog)
        }, matchCases)
        if ((smatchVar eq matchVar) && (smatchCases eq matchCases)) this else MatchProg(smatchVar, smatchCases)
      case Throw0(op, ty) =>
        val sty = ty.typesubst(tysubst)
        if (sty eq ty) this else Throw0(op, sty)
      case ReturnAsg(optXov, body) =>
        val soptXov = optXov.map(x => x.inst_xov(subst -- vs, tysubst) match {
          case y: Xov => y
          case _ => Basicfuns.fail()
        })
        val sbody = pe(body)
        if (soptXov == optXov && (sbody eq body)) this else ReturnAsg(soptXov, sbody)
      case Annotated(optlabel, optaction, assertionlist, optProg) =>
        val soptaction = optaction.map(ex)
        val sassertionlist = Primitive.smapcar((a: Assertion) => a.tlinst(subst -- vs, tysubst), assertionlist)
        val soptProg = optProg.map(pe)
        if (soptaction == optaction && (sassertionlist eq assertionlist) && soptProg == optProg) this
        else Annotated(optlabel, soptaction, sassertionlist, soptProg)
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        val soptaction = optaction.map(ex)
        val soptProg = optProg.map(pe)
        if (soptaction == optaction && soptProg == optProg) this
        else Labeled3(label, proc, soptaction, substlist, soptProg)
      // The programs without binders are instantiated part by part; Skip, Abort and Pblocked
      // contain nothing to instantiate.
      case _ => ProgParts.map_plain(this, pe, ex).getOrElse(this)
    }
  }
}
