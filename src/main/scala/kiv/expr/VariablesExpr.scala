/*
 * Extends expressions with small measures (free static variables, height, symbol count), with
 * mvtize_h, and with two term collectors. mvtize_h rebuilds an expression as a PatExpr in which
 * each non-flexible Xov paired in ali is replaced by its Termmv. terms_of_expr and terms_of_tlexpr
 * gather subterms, and the flags elimrulep and elimheup limit which operators they descend into.
 * Programs inside modal formulas go to the program-side methods (mvtize_tlprog_h, terms_of_pexpr,
 * terms_of_tlpexpr), and those call back here for embedded expressions. Under a binder, a
 * collected term survives only if it shares no variable with the bound variables.
 */
package kiv.expr

import kiv.expr.FormulaPattern.{Con, Dis, Equiv, Imp, Ite, Neg}
import kiv.mvmatch._
import kiv.printer._
import kiv.prog.Prog
import kiv.signature._
import kiv.util.{Basicfuns, ListFct, Primitive, Typeerror}

trait VariablesExpr { this: Expr =>
  /**
   * Keeps the order of free and drops every variable for which flexiblep holds.
   */
  def freestatvars: List[Xov] = free.filterNot(_.flexiblep)

  /**
   * A non-fcttermp expression counts 0, and each fcttermp node adds 1 to the largest height among
   * its arguments. For f(g(x), y) with both applications fcttermp, the height is 1 + max(1 + 0, 0)
   * = 2.
   */
  def term_height: Int =
    if (fcttermp) 1 + Primitive.maxlist(termlist.map(_.term_height))
    else 0

  /**
   * An application sums the counts of its function and every argument, and anything else counts 1.
   * So f(x, c), with f, x and c not applications, gives 1 + 1 + 1 = 3. Being lazy, it is computed
   * at most once per instance.
   */
  lazy val term_symno: Int =
    if (app) (fct :: termlist).foldLeft(0)((res, ta) => res + ta.term_symno)
    else 1

/**
 * The operator of an operator-specific entry is only wrapped with PatOp1, and just the formula
 * goes through mvtize_h, so list order is kept.
 */
private def exceptions_mvtize_h(exceptions : List[ExceptionSpecification], ali : List[(Xov, Termmv)]) : List[PatExceptionSpecification] = 
   exceptions map {es => es match {
      case OpExceptionSpecification(op, fma) => PatOpExceptionSpecification(PatOp1(op), fma.mvtize_h(ali))
      case DefaultExceptionSpecification(fma) => PatDefaultExceptionSpecification(fma.mvtize_h(ali))
  }}

  // Structural recursion that rebuilds every node as its Pat counterpart with the same ali.
  // Operators and the constants Laststep and Blocked are returned as they are.
  def mvtize_h(ali: List[(Xov, Termmv)]): PatExpr = this match {
    case op: InstOp  => op
    case Laststep => Laststep
    // The optional operator is wrapped with PatOp1 only when present.
    case LastExc(optop) => PatLastExc(optop.map(op => PatOp1(op)))
    case xov: Xov =>
      if(xov.flexiblep) xov else //flexible variables stay untouched
      // The variable is looked up in ali with assocsnd; if that yields nothing, the second
      // alternative of orl keeps the variable itself. So a variable absent from ali is returned
      // unchanged.
      Basicfuns.orl[PatExpr](()=> ListFct.assocsnd(xov,ali),()=> xov)
    case Ap(fct,tl) =>
      PatAp( fct.mvtize_h(ali),tl.map(_.mvtize_h(ali)))
    // The bound variables go to new_xov_list together with the first components of ali, and the
    // body is renamed to the returned list with replace before mvtize_h recurses into it. Ex and
    // Lambda repeat the same three steps.
    case All(vl,fma) =>
      val rvars=Primitive.fsts(ali)
      val new_xov_list=DefNewSig.new_xov_list(vl,rvars,rvars,true)
      PatAll( PatVl1(new_xov_list),
        fma.replace(vl,new_xov_list,true).mvtize_h(ali))
    case Ex(vl,fma)  =>
      val rvars=Primitive.fsts(ali)
      val new_xov_list=DefNewSig.new_xov_list(vl,rvars,rvars,true)
      PatEx( PatVl1(new_xov_list),
        fma.replace(vl,new_xov_list,true).mvtize_h(ali))
    case  Lambda(vl,fma)  =>
      val rvars=Primitive.fsts(ali)
      val new_xov_list=DefNewSig.new_xov_list(vl,rvars,rvars,true)
      PatLambda( PatVl1(new_xov_list),
        fma.replace(vl,new_xov_list,true).mvtize_h(ali))
    // The variable under the prime is converted, so ali also rewrites primed occurrences.
    case  Prime(vari)=> PatPrime(vari.mvtize_h(ali))
    case  Dprime(vari)=>PatDprime(vari.mvtize_h(ali))
    case  Alw(fma)  =>  PatAlw(fma.mvtize_h(ali))
    case  Ev(fma)   =>  PatEv(fma.mvtize_h(ali))
    case  Until(fma1,fma2)  =>
      PatUntil(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case  Unless(fma1,fma2) =>
      PatUnless(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case  Sustains(fma1,fma2) =>
      PatSustains(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case  Tlprefix(fma1,fma2)  =>
      PatTlprefix(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case Snx(fma) =>    PatSnx(fma.mvtize_h(ali))
    case Wnx(fma) =>    PatWnx(fma.mvtize_h(ali))
    case Pall(fma) =>   PatPall(fma.mvtize_h(ali))
    case Pex(fma) =>    PatPex(fma.mvtize_h(ali))
    case Star(fma) =>   PatStar(fma.mvtize_h(ali))
    // Program-bearing nodes convert their program with mvtize_tlprog_h, which programs override;
    // the plain expression version throws.
    case Varprogexpr(vl,prog) =>
      val mvvl = vl.map(_.mvtize_h(ali))
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatVarprogexpr(PatVl1(mvvl),mvprog)
    // Exception specifications are converted by exceptions_mvtize_h and wrapped in PatEsl1; the
    // same holds for every modal case below.
    case Boxe(prog,fma,exceptions) =>
       val mvprog = prog.mvtize_tlprog_h(ali)
      PatBoxe(mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions, ali)))
    case Diae(prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatDiae(mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions, ali)))
    case s@Sdiae(prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatSdiae(s.prog.mvtize_tlprog_h(ali),s.fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions, ali)))
    case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      val mvvl = vl.map(_.mvtize_h(ali))
      PatRgbox0(PatVl1(mvvl),rely.mvtize_h(ali),guar.mvtize_h(ali),
        inv.mvtize_h(ali),mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions, ali)))
    case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      val mvvl = vl.map(_.mvtize_h(ali))
      PatRgdia0(PatVl1(mvvl),rely.mvtize_h(ali),guar.mvtize_h(ali),
        inv.mvtize_h(ali),run.mvtize_h(ali),mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions, ali)))
    case Blocked => Blocked
    case (_ : Numexpr | _ : OldXov) => Basicfuns.breakany(Prettyprint.lformat("mvtize_h not yet implemented for ~A",this))
  }

  // The PatExpr from mvtize_h is returned directly in the PatPExpr position.
  def mvtize_h_pexpr(ali: List[(Xov, Termmv)]): PatPExpr = mvtize_h(ali)

  // Only program nodes can become a PatProg, so reaching this with an expression raises Typeerror.
  def mvtize_tlprog_h(ali: List[(Xov, Termmv)]): PatProg = throw Typeerror("mvtize_tlprog_h called with Expr")

  // Result order follows a left-to-right walk and may hold duplicates. elimrulep drops variables
  // and non-predefined operators, stops descent into temporal operators and programs, and omits
  // equality applications themselves. elimheup stops descent into quantifiers, lambdas and the
  // four binary connectives; when a guard fails, the node reaches the later cases instead.
  def terms_of_expr(elimrulep : Boolean, elimheup : Boolean) : List[Expr] = {

    // terms of the exception formulas that share no variable with vars
    def exceptions_terms_of_expr(vars : List[Xov], exceptions : List[ExceptionSpecification]) : List[Expr] =
      exceptions.foldLeft(Nil: List[Expr])((res, x) =>
        res ::: x.fma.terms_of_expr(elimrulep, elimheup).filter(
          ter => Primitive.disjoint_eq(ter.vars, vars)))

    this match {
    // An operator counts as a term only when elimrulep is off and GlobalSig does not report it as
    // predefined.
    case InstOp(op : Op, _) => if (!elimrulep && !GlobalSig.is_predef_op(op)) List(this) else List()
    // With elimrulep set, variables never appear in the result.
    case Xov(_, _, _) => if(elimrulep) List() else List(this)
    case Neg(fma) => fma.terms_of_expr(elimrulep, elimheup)
    // Temporal operators are looked through without adding themselves, but only when elimrulep is
    // off.
    case Wnx(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    case Snx(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    case Ev(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    case Alw(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    case Pall(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    case Pex(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    case Star(fma) if !elimrulep => fma.terms_of_expr(elimrulep, elimheup)
    // A collected term that mentions a bound variable is removed. Under All(x, f(x) = c), f(x) and
    // x are dropped while c is kept.
    case All(vl, fma) if !elimheup =>
      fma.terms_of_expr(elimrulep, elimheup).filter(ter => Primitive.disjoint_eq(ter.vars, vl))
    case Ex(vl, fma) if !elimheup =>
      fma.terms_of_expr(elimrulep, elimheup).filter(ter => Primitive.disjoint_eq(ter.vars, vl))
    // Unlike the quantifiers, a lambda returns itself as a term ahead of its filtered body terms.
    case Lambda(vl, lexp) if !elimheup =>
      this :: lexp.terms_of_expr(elimrulep, elimheup).filter(ter => Primitive.disjoint_eq(ter.vars, vl))
    case Equiv(fma1, fma2) if !elimheup => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Imp(fma1, fma2) if !elimheup => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Dis(fma1, fma2) if !elimheup => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Con(fma1, fma2) if !elimheup => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Until(fma1, fma2) if !elimrulep => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Unless(fma1, fma2) if !elimrulep => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Sustains(fma1, fma2) if !elimrulep => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    case Tlprefix(fma1, fma2) if !elimrulep => fma1.terms_of_expr(elimrulep, elimheup) ::: fma2.terms_of_expr(elimrulep, elimheup)
    // The condition's terms come first. With elimheup set, branch terms that share a variable with
    // the condition are removed.
    case Ite(fma1, fma2, fma3) => { // xxx inefficient
        val terms0 = fma2.terms_of_expr(elimrulep, elimheup) ::: fma3.terms_of_expr(elimrulep, elimheup)
        val terms = if(!elimheup) terms0 else {
          val condVars = fma1.vars
          terms0.filter(t => Primitive.disjoint_eq(condVars, t.vars))
        }
        fma1.terms_of_expr(elimrulep, elimheup) ::: terms
      }
    // The application adds itself when termp holds, unless elimrulep is set and its function is an
    // equality operator (eqopp). The function and all arguments are scanned in both cases. For
    // f(x) with no flags this gives f(x), then f if not predefined, then x.
    case Ap(fct, termlist) =>
        if (termp && (!elimrulep || !app || !this.fct.eqopp)) this :: Primitive.FlatMap((x: Expr) => x.terms_of_expr(elimrulep, elimheup))(fct :: termlist)
        else Primitive.FlatMap((x: Expr) => x.terms_of_expr(elimrulep, elimheup))(fct :: termlist)
    // Only the program is scanned through terms_of_pexpr; the postcondition and exception formulas
    // contribute nothing here.
    case Boxe(prog, _, _)  if !elimrulep => prog.terms_of_pexpr(elimrulep,elimheup)
    case Diae(prog, _, _)  if !elimrulep => prog.terms_of_pexpr(elimrulep,elimheup)
    case Sdiae(prog, _, _)  if !elimrulep => prog.terms_of_pexpr(elimrulep,elimheup)
    case Varprogexpr(_, prog)  if !elimrulep => prog.terms_of_pexpr(elimrulep,elimheup)
    // Rely, guarantee, run (for Rgdia0 only) and the postcondition are scanned before the program;
    // the variable list, the invariant and the exceptions are skipped.
    case Rgbox0(_, rely, guar, _, prog, fma, _)  if !elimrulep =>
      Primitive.FlatMap((x: Expr) => x.terms_of_expr(elimrulep, elimheup))(List(rely, guar, fma)) :::
      (if (elimrulep) List() else prog.terms_of_pexpr(elimrulep,elimheup))
    case Rgdia0(_, rely, guar, _, run, prog, fma, _)  if !elimrulep =>
      Primitive.FlatMap((x: Expr) => x.terms_of_expr(elimrulep, elimheup))(List(rely, guar, run, fma)) :::
      (if (elimrulep) List() else prog.terms_of_pexpr(elimrulep,elimheup))
    case _ => List()
    }
  }

  // Counterpart of terms_of_expr that passes prg on to the program side. Operators and variables
  // are always kept, whatever the flags. For program modalities, postcondition and exception terms
  // are added, but only those avoiding the program's assigned variables (asgvars).
  def terms_of_tlexpr(prg: Prog, elimrulep: Boolean, elimheup: Boolean): List[Expr] = {

    // Concatenates the exception formulas' terms in list order, keeping only those that share no
    // variable with vars.
    def exceptions_terms_of_tlexpr(vars : List[Xov], exceptions : List[ExceptionSpecification]) : List[Expr] = 
      exceptions.foldLeft(Nil: List[Expr])((res, x) =>
      		res ::: x.fma.terms_of_tlexpr(prg, elimrulep, elimheup).filter(
      		  ter => Primitive.disjoint_eq(ter.vars, vars)))

    this match {
      case InstOp(_, _) => List(this)
      case Xov(_, _, _) => List(this)
      // A negation contributes only the terms of its fma, never itself. This guarded Ap case must
      // come before the generic Ap cases, which would otherwise catch it.
      case Ap(_, _) if negp => fma.terms_of_tlexpr(prg, elimrulep, elimheup)
      case All(vl, fma) =>
        fma.terms_of_tlexpr(prg, elimrulep, elimheup).filter( ter => Primitive.disjoint_eq(ter.vars, vl))
      case Ex(vl, fma) =>
        fma.terms_of_tlexpr(prg, elimrulep, elimheup).filter( ter => Primitive.disjoint_eq(ter.vars, vl))
      case Lambda(vl, expr) =>
        this :: expr.terms_of_tlexpr(prg, elimrulep, elimheup).filter( ter => Primitive.disjoint_eq(ter.vars, vl))
      // The four binary connectives read fma1 and fma2 from this node. Like the negation case,
      // they must precede the generic Ap cases.
      case Ap(_, _) if equivp || impp || disp || conp =>
          fma1.terms_of_tlexpr(prg, elimrulep, elimheup) ::: fma2.terms_of_tlexpr(prg, elimrulep, elimheup)
      // Here elimrulep, not elimheup, decides: with it set only the condition's terms are
      // returned.
      case Ite(fma1, fma2, fma3) =>
          fma1.terms_of_tlexpr(prg, elimrulep, elimheup) ::: 
          (if (elimrulep) List()
           else fma2.terms_of_tlexpr(prg, elimrulep, elimheup) ::: fma3.terms_of_tlexpr(prg, elimrulep, elimheup))
      // Any other application adds itself ahead of its parts when termp holds; otherwise the next
      // case returns only the parts.
      case Ap(fct, termlist) if termp =>
            this :: Primitive.FlatMap((x: Expr) => x.terms_of_tlexpr(prg, elimrulep, elimheup))(fct :: termlist)
      case Ap(fct, termlist) =>
            Primitive.FlatMap((x: Expr) => x.terms_of_tlexpr(prg, elimrulep, elimheup))(fct :: termlist)
      // Postcondition terms that mention a variable assigned by the program are removed. With prog
      // assigning x, a postcondition term x + 1 is dropped while y is kept.
      case Boxe(prog, fma, exceptions) =>
            val vars = prog.asgvars
            prog.terms_of_tlpexpr(prg, elimrulep, elimheup) ::: 
            fma.terms_of_tlexpr(prg, elimrulep, elimheup).filter(
              ter => Primitive.disjoint_eq(ter.vars, vars)) ::: exceptions_terms_of_tlexpr(vars, exceptions)
      case Diae(prog, fma, exceptions) =>
            val vars = prog.asgvars
            prog.terms_of_tlpexpr(prg, elimrulep, elimheup) ::: 
            fma.terms_of_tlexpr(prg, elimrulep, elimheup).filter(
              ter => Primitive.disjoint_eq(ter.vars, vars)) ::: exceptions_terms_of_tlexpr(vars, exceptions)
      case Sdiae(prog, fma, exceptions) =>
            val vars = prog.asgvars              
            prog.terms_of_tlpexpr(prg, elimrulep, elimheup) ::: 
            fma.terms_of_tlexpr(prg, elimrulep, elimheup).filter(
              ter => Primitive.disjoint_eq(ter.vars, vars)) ::: exceptions_terms_of_tlexpr(vars, exceptions)
      // Rely, guarantee, run and postcondition go through terms_of_expr, so prg is not passed to
      // them and the filters of that method apply. Program terms are skipped under elimrulep.
      case Rgbox0(_, rely, guar, _, prog, fma, exceptions) =>
        Primitive.FlatMap((x: Expr) => x.terms_of_expr(elimrulep, elimheup))(List(rely, guar, fma)) :::
        (if(elimrulep) List() else prog.terms_of_tlpexpr(prg, elimrulep, elimheup)) :::
        exceptions_terms_of_tlexpr(prog.asgvars, exceptions)
      case Rgdia0(_, rely, guar, _, run, prog, fma, exceptions) =>
        Primitive.FlatMap((x: Expr) => x.terms_of_expr(elimrulep, elimheup))(List(rely, guar, run, fma)) :::
        (if(elimrulep) List() else prog.terms_of_tlpexpr(prg, elimrulep, elimheup)) :::
        exceptions_terms_of_tlexpr(prog.asgvars, exceptions)
      case _ => List()
    }
  }

  // An expression in program-expression position is scanned like any other expression.
  def terms_of_tlpexpr(prg: Prog, elimrulep: Boolean, elimheup: Boolean): List[Expr] =
    terms_of_tlexpr(prg,elimrulep,elimheup)

}
