/*
 * AC-equality for expressions. eql_mod_ac first tests reference equality and otherwise dispatches
 * on the node kind in eqlmod_ac, which recurses into subterms. Applications go to eqlmod_ac_ap,
 * which looks up the associativity and commutativity rules of the function symbol, flattens nested
 * applications and matches arguments in any order through EqualmodAC. Rules used along the way are
 * collected in Acmatch: equal_mod_ac resets that state, runs the check and returns the collected
 * rules, while equal_mod_ac_test returns only the verdict.
 */
package kiv.expr

import kiv.util._
import kiv.simplifier._
import kiv.rewrite._

trait EqualmodACExpr {
  this: Expr =>
  /**
   * Like flatten_fct, but a nested application also counts when its raw operation is the same
   * object and only its instantiation differs.
   */
  def flatten_rawfct(fc: InstOp, acc: List[Expr]): List[Expr] = {
    if (this.app && this.fct.instopp && (this.fct.rawop eq fc.rawop)) {
      val termli = this.termlist
      termli.head.flatten_rawfct(fc, termli(1).flatten_rawfct(fc, acc))
    } else this :: acc
  }

  /**
   * Collects the arguments of nested binary applications of fc from left to right in front of acc;
   * f(f(a, b), c) gives [a, b, c], because c is added first and then a and b are placed before it.
   */
  def flatten_fct(fc: InstOp, acc: List[Expr]): List[Expr] = {
    if (this.app && this.fct.instopp && fc.equals(this.fct)) {
      val termli = this.termlist
      termli.head.flatten_fct(fc, termli(1).flatten_fct(fc, acc))
    } else this :: acc
  }
  // Idea for general ac
  // use is_assoc/comm/idem/unit to follow the proof laid down in
  // 'Term Rewriting and All That', Baader/Nipkow, Chapter 4: Rewriting modulo.
  def eqlmod_ac_ap(term: Expr, doacp: Boolean): Boolean = {
    // Fails unless the other side is also an application with an AC-equal function symbol; with
    // doacp false no AC rules are looked up.
    if (term.app && this.fct.eql_mod_ac(term.fct)) {
      val fc = this.fct
      val objli = this.termlist
      val termli = term.termlist
      val assocp = if (doacp) fc.is_assocp else None
      val commp = if (doacp) fc.is_commp else None

      if (assocp.isDefined) {
        val fcop = fc.asInstanceOf[InstOp]
        // With associativity the grouping does not matter: f(a, f(b, c)) and f(f(a, b), c) both
        // flatten to [a, b, c].
        val objs = objli.head.flatten_fct(fcop, objli(1).flatten_fct(fcop, Nil))
        val terms = termli.head.flatten_fct(fcop, termli(1).flatten_fct(fcop, Nil))
        if (objs.length != terms.length) false
        else if (commp.isDefined) {
          // Two leaves need only a direct or swapped match; three or more are matched as a
          // multiset.
          if (objs.length == 2) EqualmodAC.eqlmod_ac_cap(objs.head, objs(1), terms.head, terms(1), commp)
          else EqualmodAC.eqlmod_ac_acap(objs, terms, assocp.get, commp.get)
        } else {
          if (Primitive.Forall2((x: Expr, y: Expr) => x eql_mod_ac y, objs, terms)) {
            // Two leaves match without regrouping, so the associativity rule is recorded only from
            // three leaves on.
            if (objs.length > 2) Acmatch.adjoinusedrule(assocp.get)
            true
          } else false
        }
      } else {
        if (commp.isDefined) {
          EqualmodAC.eqlmod_ac_cap(objli.head, objli(1), termli.head, termli(1), commp)
          // careful only with first and second
        } else if (!EqualmodAC.swapeqsp || !fc.eqopp) {
          Primitive.Forall2((x: Expr, y: Expr) => x eql_mod_ac y, objli, termli)
          // remaining function symbols are eqs -- might differ only wrt swapeqs, so test it
          // keep in mind, that here no associativity is defined!
        } else {
          // Equations may match with their sides swapped, so a = b equals b = a; commp is None
          // here, so no rule is recorded.
          EqualmodAC.eqlmod_ac_cap(objli.head, objli(1), termli.head, termli(1), commp)
        }
      }
    } else false
  }

  def eqlmod_ac(cobj: Expr): Boolean = {
    this match {
      // Operations compare with ==, variables by reference.
      case except: InstOp => except == cobj
      case except: Xov => except eq cobj
      case Ap(_, _) => eqlmod_ac_ap(cobj, true) // note the special treatment for ap's is due to possible reordering.
      case All(vl, fma) => cobj.allp && EqualmodAC.eqlmod_ac_quant(vl, fma, cobj.vl, cobj.fma)
      case Ex(vl, fma) => cobj.exp && EqualmodAC.eqlmod_ac_quant(vl, fma, cobj.vl, cobj.fma)
      case Lambda(_, _) => cobj.lambdap && EqualmodAC.eqlmod_ac_quant(this.vl, this.lambdaexpr, cobj.vl, cobj.lambdaexpr)
      // Box formulas that are not == match only when both programs call the same procedure with
      // AC-equal arguments; the formula and the exceptions must be ==. Diamond and strong diamond
      // formulas below follow the same rule.
      case Boxe(prog, fma, exceptions) =>
        if (cobj.boxp) {
          if (this != cobj) {
            val progobj = prog
            val progfma = cobj.prog
            if (!(fma == cobj.fma)) return false
            if (!(exceptions == cobj.exceptions)) return false
            if (progobj.callp && progfma.callp && (progobj.proc eq progfma.proc)
              && progobj.apl.eqlmod_ac(progfma.apl)) ()
            else return false
          }
          true
        } else false
      case Diae(prog, fma, exceptions) =>
        if (cobj.diap) {
          if (this != cobj) {
            val progobj = prog
            val progfma = cobj.prog
            if (!(fma == cobj.fma)) return false
            if (!(exceptions == cobj.exceptions)) return false
            if (!progobj.callp || !progfma.callp || !(progobj.proc eq progfma.proc)
              || !progobj.apl.eqlmod_ac(progfma.apl)) return false
          }
          true
        } else false
      case Sdiae(prog, fma, exceptions) =>
        if (cobj.sdiap) {
          if (this != cobj) {
            val progobj = prog
            val progfma = cobj.prog
            if (!(fma == cobj.fma)) return false
            if (!(exceptions == cobj.exceptions)) return false
            if (!progobj.callp || !progfma.callp || !(progobj.proc eq progfma.proc)
              || !progobj.apl.eqlmod_ac(progfma.apl)) return false
          }
          true
        } else false
      case Rgbox0(vl, rely, guar, inv, prog, fma, exceptions) =>
        if (cobj.rgboxp) {
          if (this != cobj) {
            // Variable lists compare as sets; rely, guarantee, invariant, program and formula
            // compare modulo AC, exceptions with ==.
            if (!Primitive.set_equal_eq(vl, cobj.vl)) return false
            if (!rely.eql_mod_ac(cobj.rely)) return false
            if (!guar.eql_mod_ac(cobj.guar)) return false
            if (!inv.eql_mod_ac(cobj.inv)) return false
            if (!(prog eql_mod_ac cobj.prog)) return false
            if (!(fma eql_mod_ac cobj.fma)) return false
            if (!(exceptions == cobj.exceptions)) return false
          }
          true
        } else false
      case Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions) =>
        if (cobj.rgdiap) {
          if (this != cobj) {
            if (!Primitive.set_equal_eq(vl, cobj.vl)) return false
            if (!rely.eql_mod_ac(cobj.rely)) return false
            if (!guar.eql_mod_ac(cobj.guar)) return false
            if (!inv.eql_mod_ac(cobj.inv)) return false
            if (!(run eql_mod_ac cobj.run)) return false
            if (!(prog eql_mod_ac cobj.prog)) return false
            if (!(fma eql_mod_ac cobj.fma)) return false
            if (!(exceptions == cobj.exceptions)) return false
          }
          true
        } else false
      case Laststep => this == cobj
      case LastExc(_) => this == cobj
      case Prime(v) => cobj.primep && v.eql_mod_ac(cobj.vari)
      case Dprime(v) => cobj.dprimep && v.eql_mod_ac(cobj.vari)
      case Alw(fma) => cobj.alwp && fma.eql_mod_ac(cobj.fma)
      case Star(fma) => cobj.starp && fma.eql_mod_ac(cobj.fma)
      case Ev(fma) => cobj.evp && fma.eql_mod_ac(cobj.fma)
      case Until(fma1, fma2) => cobj.untilp && fma1.eql_mod_ac(cobj.fma1) && fma2.eql_mod_ac(cobj.fma2)
      case Unless(fma1, fma2) => cobj.unlessp && fma1.eql_mod_ac(cobj.fma1) && fma2.eql_mod_ac(cobj.fma2)
      case Sustains(fma1, fma2) => cobj.sustainsp && fma1.eql_mod_ac(cobj.fma1) && fma2.eql_mod_ac(cobj.fma2)
      case Snx(fma) => cobj.snxp && fma.eql_mod_ac(cobj.fma)
      case Wnx(fma) => cobj.wnxp && fma.eql_mod_ac(cobj.fma)
      case Tlprefix(fma1, fma2) => cobj.tlprefixp && fma1.eql_mod_ac(cobj.fma1) && fma2.eql_mod_ac(cobj.fma2)
      case Pall(fma) => cobj.pallp && fma.eql_mod_ac(cobj.fma)
      case Pex(fma) => cobj.pexp && fma.eql_mod_ac(cobj.fma)
      case Numexpr(numexpr) => cobj.numexprp && numexpr.eql_mod_ac(cobj.numexpr)
      case Blocked => cobj.blockedp
      // Variable lists compare as sets, the program modulo AC.
      case Varprogexpr(vl, prog) => cobj.varprogexprp && Primitive.set_equal_eq(vl, cobj.vl) && prog.eql_mod_ac(cobj.prog)
      case OldXov(v) => cobj.oldxovp && (v eq cobj.vari)
    }
  }

  /**
   * The reference test returns at once, without descending or touching the Acmatch state.
   */
  def eql_mod_ac(cobj: Expr): Boolean = {
    (this eq cobj) || eqlmod_ac(cobj)
  }

  /**
   * Like eql_mod_ac, but arguments directly under noacfct are not reordered; deeper subterms go
   * through eql_mod_ac again, so noacfct applications nested further down still get AC treatment.
   */
  def eql_mod_ac_restricted(cobj: Expr, noacfct: Expr): Boolean = {
    if (this eq cobj) true
    // note the special treatment for ap's is due to possible reordering.
    // In case noacfct occurs as the function symbol the reordering
    // of the arguments is disallowed.
    else if (this.app) eqlmod_ac_ap(cobj, this.fct != noacfct)
    else eqlmod_ac(cobj)
  }

  def equal_mod_ac(cobj: Expr, acilist: ACIList): List[Csimprule] = {
    // Installs the given AC list and empties the used-rule record, so the result holds only rules
    // from this comparison.
    InstallCode.maybe_install_ac(acilist)
    Acmatch.init_acmatch(Nil, 0)
    val res = eql_mod_ac(cobj)
    // Returns the recorded rules on success; on failure it throws Basicfuns.fail instead of
    // returning.
    if (res) Acmatch.get_acmatch_usedrules._1 // return the used rules
    else throw Basicfuns.fail
  }

  // as equal_mod_ac but only returns whether the two formulas are ac-equal
  def equal_mod_ac_test(cobj: Expr, acilist: ACIList = Simpllist.null_acilist): Boolean = {
    InstallCode.maybe_install_ac(acilist)
    Acmatch.init_acmatch(Nil, 0)
    eql_mod_ac(cobj)
  }

  /**
   * Delegates to equal_mod_renaming_test; no AC handling is involved.
   */
  def equal_mod_renaming(obj2: Expr): Boolean = {
    equal_mod_renaming_test(obj2)
  }
}
