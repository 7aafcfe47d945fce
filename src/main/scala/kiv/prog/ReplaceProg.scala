/*
 * Renames variables in a program by walking it case by case and rebuilding only the parts that
 * change, so unchanged subterms stay shared and an untouched program comes back as the same
 * instance. Binding forms (let, choose, forall, match cases) shrink the renaming inside their
 * scope unless allp is set; calls pass their parameters through ProgParts.map_apl, and binder-free
 * forms go through ProgParts.map_plain with the same pe and ex functions.
 */
package kiv.prog

import kiv.expr._
import kiv.util.Primitive

trait ReplaceProg { self: Prog =>

  /**
   * Renames the variables vars to newvars (position by position) in the program, also where they
   * are assigned, declared or chosen. With allp, variables bound in the program (by let, choose,
   * forall or a match pattern) are renamed too; otherwise such a binder hides the variable in its
   * scope. Returns this when nothing changed.
   */
  def replace_prog(vars: List[Xov], newvars: List[Xov], allp: Boolean): Prog =
    // An empty renaming returns this at once without walking the program.
    if (vars.isEmpty) this
    else {
      def pe(p: PExpr): PExpr = p.replace_prog(vars, newvars, allp)
      def ex(e: Expr): Expr = e.replace(vars, newvars, allp)
      def xov(x: Xov): Xov = x.repl_xov(vars, newvars)
      def xovs(xs: List[Xov]): List[Xov] = Primitive.smapcar((x: Xov) => xov(x), xs)
      // The renaming inside the scope of the bound variables bvs.
      def inscope(bvs: List[Xov]): (List[Xov], List[Xov]) =
        // Example: vars = [x, y], newvars = [a, b], bvs = [y] gives ([x], [a]) without allp, so
        // the bound y keeps its name inside the scope; with allp both pairs stay.
        if (allp) (vars, newvars)
        else vars.zip(newvars).filterNot(vn => Primitive.contains_eq(bvs, vn._1)).unzip
      def pein(bvs: List[Xov], p: PExpr): PExpr = { val (vs, nvs) = inscope(bvs); p.replace_prog(vs, nvs, allp) }
      def exin(bvs: List[Xov], e: Expr): Expr = { val (vs, nvs) = inscope(bvs); e.replace(vs, nvs, allp) }
      // With allp the binding occurrences are renamed as well, matching the renaming of their uses
      // through inscope.
      def binder(bvs: List[Xov]): List[Xov] = if (allp) xovs(bvs) else bvs
      def aplrepl(apl: Apl): Apl = ProgParts.map_apl(pe, ex, apl)
      this match {
        case Parasg1(asgs) =>
          val sasgs = Primitive.smapcar((a: Assign) => a match {
            case Asg(vari, term) =>
              val svari = xov(vari); val sterm = pe(term)
              if ((svari eq vari) && (sterm eq term)) a else Asg(svari, sterm)
            case Casg(vari, chooseterm) =>
              val svari = xov(vari); val schooseterm = ex(chooseterm)
              if ((svari eq vari) && (schooseterm eq chooseterm)) a else Casg(svari, schooseterm)
            case Rasg(vari) => val svari = xov(vari); if (svari eq vari) a else Rasg(svari)
          }, asgs)
          if (sasgs eq asgs) this else Parasg1(sasgs)
        case al: AnyLet =>
          // The declaration terms lie outside the let's scope and get the full renaming through
          // pe; only the body sees the reduced renaming from inscope.
          val bvs = al.vdl.map(_.vari)
          val svdl = Primitive.smapcar((vd: Vdecl) => vd match {
            case Vardecl(vari, term) =>
              val svari = if (allp) xov(vari) else vari; val sterm = pe(term)
              if ((svari eq vari) && (sterm eq term)) vd else Vardecl(svari, sterm)
            case Rvardecl(vari) =>
              val svari = if (allp) xov(vari) else vari
              if (svari eq vari) vd else Rvardecl(svari)
          }, al.vdl)
          al.AnyLet(svdl, pein(bvs, al.prog))
        case ac: AnyChoose =>
          // prog2 lies outside the scope of the chosen variables, so it is renamed with the full
          // lists, while the guard and prog use the reduced ones.
          ac.AnyChoose(binder(ac.choosevl), exin(ac.choosevl, ac.simplebxp), pein(ac.choosevl, ac.prog), pe(ac.prog2))
        case Forall(forallvl, simplebxp, prog, optrgfair) =>
          val sforallvl = binder(forallvl)
          val ssimplebxp = exin(forallvl, simplebxp)
          val sprog = pein(forallvl, prog)
          if ((sforallvl eq forallvl) && (ssimplebxp eq simplebxp) && (sprog eq prog)) this
          else Forall(sforallvl, ssimplebxp, sprog, optrgfair)
        case Call(proc, apl) =>
          val sapl = aplrepl(apl)
          if (sapl eq apl) this else Call(proc, sapl)
        case Bcall(proc, apl, cxp) =>
          val sapl = aplrepl(apl); val scxp = ex(cxp)
          if ((sapl eq apl) && (scxp eq cxp)) this else Bcall(proc, sapl, scxp)
        case Precall(procsym, apl) =>
          val sapl = aplrepl(apl)
          if (sapl eq apl) this else Precall(procsym, sapl)
        case MatchProg(matchVar, matchCases) =>
          val smatchVar = xov(matchVar)
          val smatchCases = Primitive.smapcar((mc: MatchCase) => {
            // The free variables of the pattern are the ones the case binds; the pattern itself is
            // renamed only with allp, and the case program gets the renaming reduced by them.
            val patvars = mc.matchPat.free
            val spat = if (allp) ex(mc.matchPat) else mc.matchPat
            val sprog = pein(patvars, mc.prog)
            if ((spat eq mc.matchPat) && (sprog eq mc.prog)) mc else MatchCase(spat, sprog)
          }, matchCases)
          if ((smatchVar eq matchVar) && (smatchCases eq matchCases)) this else MatchProg(smatchVar, smatchCases)
        case ReturnAsg(optXov, body) =>
          val soptXov = optXov.map(xov); val sbody = pe(body)
          // optXov.map always builds a new Some, so the option is compared with == here instead of
          // eq; the same holds for the options below.
          if (soptXov == optXov && (sbody eq body)) this else ReturnAsg(soptXov, sbody)
        case Annotated(optlabel, optaction, assertionlist, optProg) =>
          val soptaction = optaction.map(ex); val soptProg = optProg.map(pe)
          if (soptaction == optaction && soptProg == optProg) this
          else Annotated(optlabel, soptaction, assertionlist, soptProg)
        case Labeled3(label, proc, optaction, substlist, optProg) =>
          val soptaction = optaction.map(ex); val soptProg = optProg.map(pe)
          if (soptaction == optaction && soptProg == optProg) this
          else Labeled3(label, proc, soptaction, substlist, soptProg)
        // The programs without binders are renamed part by part; Skip, Abort, Pblocked and
        // throws contain no variables.
        case _ => ProgParts.map_plain(this, pe, ex).getOrElse(this)
      }
    }

  /**
   * Renames oldxovs to newxovs in the program (for proof reuse); flag is allp of replace_prog.
   */
  def repl_adjust(oldxovs: List[Xov], newxovs: List[Xov], flag: Boolean): Prog = replace_prog(oldxovs, newxovs, flag)
}
