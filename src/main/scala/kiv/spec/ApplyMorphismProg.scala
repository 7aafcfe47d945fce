/*
 * Renames a program by recursing through its nested programs, expressions, variables and
 * procedures. Cases that bind variables or carry procedures are handled here. When their parts
 * come back identical they return the original object, using eq for single parts and smapcar
 * results and == for options. Forms without binders go to ProgParts.map_plain, and when that gives
 * None the program itself is returned.
 */
package kiv.spec

import kiv.expr._
import kiv.prog._
import kiv.util.Primitive._

trait ApplyMorphismProg { this: Prog =>

  /**
   * Renames the program with the morphism: variables, procedures, types and the operations inside
   * expressions. As for exception specifications, the exception op of a throw or handler is kept.
   * Returns this when nothing changed.
   */
  def ap_morphism(morphism: Morphism): PExpr = {
    def pe(p: PExpr): PExpr = p.ap_morphism(morphism)
    def ex(e: Expr): Expr = e.ap_morphism(morphism)
    def xov(x: Xov): Xov = x.ap_morphism_xov(morphism)
    // smapcar results are compared with eq below, so an unchanged list is recognised only when it
    // comes back as the same object.
    def xovs(xs: List[Xov]): List[Xov] = smapcar((x: Xov) => xov(x), xs)
    this match {
      case Parasg1(asgs) =>
        val sasgs = smapcar((a: Assign) => a.ap_morphism(morphism), asgs)
        if (sasgs eq asgs) this else Parasg1(sasgs)
      // Lets and chooses are always rebuilt through their own builders, with no identity check.
      case al: AnyLet => al.AnyLet(smapcar((vd: Vdecl) => vd.ap_morphism(morphism), al.vdl), pe(al.prog))
      case ac: AnyChoose => ac.AnyChoose(xovs(ac.choosevl), ex(ac.simplebxp), pe(ac.prog), pe(ac.prog2))
      case Forall(forallvl, simplebxp, prog, optrgfair) =>
        val sforallvl = xovs(forallvl)
        val ssimplebxp = ex(simplebxp)
        val sprog = pe(prog)
        if ((sforallvl eq forallvl) && (ssimplebxp eq simplebxp) && (sprog eq prog)) this
        else Forall(sforallvl, ssimplebxp, sprog, optrgfair)
      case Call(proc, apl) =>
        val sproc = proc.ap_morphism(morphism)
        val sapl = apl.ap_morphism(morphism)
        if ((sproc eq proc) && (sapl eq apl)) this else Call(sproc, sapl)
      case Bcall(proc, apl, cxp) =>
        val sproc = proc.ap_morphism(morphism)
        val sapl = apl.ap_morphism(morphism)
        val scxp = ex(cxp)
        if ((sproc eq proc) && (sapl eq apl) && (scxp eq cxp)) this else Bcall(sproc, sapl, scxp)
      // A precall keeps its procedure symbol; only its arguments are renamed, unlike Call and
      // Bcall.
      case Precall(procsym, apl) =>
        val sapl = apl.ap_morphism(morphism)
        if (sapl eq apl) this else Precall(procsym, sapl)
      case MatchProg(matchVar, matchCases) =>
        val smatchVar = xov(matchVar)
        val smatchCases = smapcar((mc: MatchCase) => {
          val spat = ex(mc.matchPat)
          val sprog = pe(mc.prog)
          // Returning the same case object when the pattern and program are unchanged lets the
          // list identity test below succeed.
          if ((spat eq mc.matchPat) && (sprog eq mc.prog)) mc else MatchCase(spat, sprog)
        }, matchCases)
        if ((smatchVar eq matchVar) && (smatchCases eq matchCases)) this else MatchProg(smatchVar, smatchCases)
      // The exception operation is kept, and only the thrown type is renamed.
      case Throw0(op, ty) =>
        val sty = ty.ap_morphism(morphism)
        if (sty eq ty) this else Throw0(op, sty)
      case ReturnAsg(optXov, body) =>
        val soptXov = optXov.map(xov)
        val sbody = pe(body)
        // The optional variable is compared with ==, because Option.map always builds a new Some.
        if (soptXov == optXov && (sbody eq body)) this else ReturnAsg(soptXov, sbody)
      case Annotated(optlabel, optaction, assertionlist, optProg) =>
        val soptaction = optaction.map(ex)
        val sassertionlist = smapcar((a: Assertion) => a.ap_morphism(morphism), assertionlist)
        val soptProg = optProg.map(pe)
        if (soptaction == optaction && (sassertionlist eq assertionlist) && soptProg == optProg) this
        else Annotated(optlabel, soptaction, sassertionlist, soptProg)
      // The label and the substitution list are kept, and the procedure, action and body are
      // renamed.
      case Labeled3(label, proc, optaction, substlist, optProg) =>
        val sproc = proc.ap_morphism(morphism)
        val soptaction = optaction.map(ex)
        val soptProg = optProg.map(pe)
        if ((sproc eq proc) && soptaction == optaction && soptProg == optProg) this
        else Labeled3(label, sproc, soptaction, substlist, soptProg)
      // The programs without binders are renamed part by part; Skip, Abort and Pblocked contain
      // nothing to rename.
      case _ => ProgParts.map_plain(this, pe, ex).getOrElse(this)
    }
  }
}
