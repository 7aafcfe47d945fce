/*
 * Replaces every occurrence of a term cterm by a term sterm of the same type throughout
 * expressions, programs, assignments, variable declarations and substitution lists, and also
 * matches applications and lambdas modulo AC. The entry points check that the types agree, reset
 * Acmatch, set the program flags, install AC code for the given list, run the recursive subst_trm
 * and then collect the used rules from Acmatch. The subst_trm methods of each type call one
 * another and return the receiver itself when nothing changed, so every caller detects a change
 * with eq. Binders and code after assignments are skipped when their variables meet the variables
 * of cterm or sterm. Two dynamic variables shared by the whole recursion decide whether modal
 * formulas rewrite their programs and record whether that happened.
 */
package kiv.expr

import kiv.instantiation.Substlist
import kiv.prog._
import kiv.rewrite.{ACIList, InstallCode, Simpllist}
import kiv.util._

import Basicfuns._
import Primitive._
import Destrfuns._

object SubstTerm {
  /**
   * Becomes true once a Boxe, Diae or Sdiae case gets back a different program;
   * allowSubstTermInProg resets it to false.
   */
  private val subst_term_in_prog = new KIVDynamicVariable[Boolean](false)
  /**
   * Read by the modal cases of subst_trm: when false they keep their program and rewrite only the
   * formula and exceptions.
   */
  private val allow_subst_term_in_prog = new KIVDynamicVariable[Boolean](true)

  /**
   * Sets the permission and clears the success flag together, so it must run before each subst_trm
   * pass or an earlier pass would leak its result into getSubstTermInProg.
   */
  def allowSubstTermInProg(x:Boolean) {
    allow_subst_term_in_prog.value=x
    subst_term_in_prog.value = false
  }

  def getSubstTermInProg = subst_term_in_prog.value

  def setSubstTermInProg {
    subst_term_in_prog.value = true
  }

  def SubstTermInProgAllowed = allow_subst_term_in_prog.value

  //Helper functions:

  def subst_trm_exceptions(exceptions:List[ExceptionSpecification],cterm:Expr,sterm:Expr) : List[ExceptionSpecification] =
     // The operator of an OpExceptionSpecification is kept; only the guarding expression is
     // rewritten. The result is always a new list, which is why callers compare exceptions with ==
     // rather than eq.
     exceptions map (_ match {
       case OpExceptionSpecification(op,expr) => OpExceptionSpecification(op,expr.subst_trm(cterm, sterm))
       case DefaultExceptionSpecification(expr) => DefaultExceptionSpecification(expr.subst_trm(cterm, sterm))
     }
       )

}

import SubstTerm._

/******************************************************************************
subst-term replaces in a given expression or program every occurrence of a
given term ``cterm'' by a term ``sterm''.  Acui terms are taken into account.
A condition to avoid wrong bindings is checked in each case.

In `subst_term' we also have to make sure
that no one of the programm's assigned variables is common with one of the
`sterm''s or `cterm''s free variables to avoid wrong bindings caused by
substituting within a program.

The values in `subst_term_in_prog' and 'allow_subst_term_in_prog' are changed
if a substitution within a program is successful or not.  It has to be set
with 'allow_subst_term_in_prog' whether programs are to be considered at all.

Substituting within a program happens in the 'Boxe', 'Diae' and 'Sdiae' cases
of the subst-term function.  Therefore a new term 'sprg' is computed which is
the result of the substitution within the program (if allowed and possible).
This new program is compared with the initial one to recognize if a
substitution took place.
******************************************************************************/

trait SubstTermExpr {
  this: Expr =>

  /**
   * Allows program substitution with an empty AC list and keeps only the rewritten expression,
   * dropping the used rules and the flag.
   */
  def subst_term(cterm: Expr, sterm: Expr): Expr =
    subst_term_even_in_prog(cterm, sterm, Simpllist.null_acilist)._1

  /**
   * Returns the rewritten expression, the simplifier rules Acmatch used while matching, and
   * whether some modal program was changed. Calls fail when the two terms have different types.
   */
  def subst_term_even_in_prog(cterm: Expr,sterm: Expr, acilist: ACIList) : (Expr,List[kiv.simplifier.Csimprule],Boolean) = {
    if (cterm.typ==sterm.typ) {
      // Acmatch state and the flags must be reset before subst_trm runs, because eql_mod_ac
      // records used rules there and the modal cases read and set the flags.
      Acmatch.init_acmatch(Nil,0)
      allowSubstTermInProg(true)
      InstallCode.maybe_install_ac(acilist)
      val res = subst_trm(cterm, sterm)
      // Only the first component of the pair is returned to the caller.
      val res_used = Acmatch.get_acmatch_usedrules
      return (res,res_used._1,getSubstTermInProg) //Check if it is allowed to ignore the Termlist
    }
    else fail
  }

//TODO: Get rid of allowSubstTermInProg?
   def subst_term_not_in_prog(cterm: Expr,sterm: Expr, acilist: ACIList) : (Expr,List[kiv.simplifier.Csimprule]) = {
    if (cterm.typ==sterm.typ) {
      Acmatch.init_acmatch(Nil,0)
      // Passing false makes each modal case keep its program, so setSubstTermInProg is never
      // reached during this pass.
      allowSubstTermInProg(false)
      InstallCode.maybe_install_ac(acilist)
      val res = subst_trm(cterm, sterm)
      val res_used = Acmatch.get_acmatch_usedrules
      return (res,res_used._1) //Check if it is allowed to ignore the Termlist
    }
    else fail
  }


   // Rebuilds only the nodes on a path to a change; every untouched subtree is returned as the
   // same object.
   def subst_trm(cterm: Expr, sterm: Expr) : Expr = this match {
     // Variables and constants are replaced only when they are equal to cterm as a whole.
     case InstOp(_,_) | Xov(_,_,_) =>
       if ((this)==cterm) sterm else this
     // Tries the whole application first, with plain equality and then equality modulo AC, and
     // descends only when both fail. Example: cterm f(a), this g(f(a), b): no match at the top; g
     // and b stay as they are, f(a) becomes sterm, so the node is rebuilt as g(sterm, b).
     case Ap(_,_) =>
       if ((cterm==this) ||
         (cterm.eql_mod_ac(this))) sterm else {
           val termlist = apexprs
           // The eq test on the next line relies on smapcar returning the original list when no
           // element changed.
           val stermlist = smapcar((term:Expr) => term.subst_trm(cterm, sterm), termlist)
           if (termlist eq stermlist) this //No substitution made
           else   {
                // The list holds the function first and its arguments after it, so head and tail
                // split it back into Ap's two parts.
                Ap(stermlist.head,stermlist.tail) //Differs to common lisp first arg=fct rest of args
             }
         }
     case All(vl,fma) =>
       // Leaves the quantifier whole when a bound variable occurs in cterm or sterm, so a bound
       // variable is neither replaced nor captured. Example: All x. p(x) with cterm x stays
       // unchanged.
       if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vl)) this else {
         val sfm = fma.subst_trm(cterm,sterm)
         if (fma eq sfm) this else All(vl,sfm)
       }
     case Ex(vl,fma) =>
       if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vl)) this else {
         val sfm = fma.subst_trm(cterm,sterm)
         if (fma eq sfm) this else Ex(vl,sfm)
       }
     // A lambda equal to cterm, or equal to it modulo AC with matched binders, is replaced before
     // the capture test, so it is replaced even when its binders overlap the terms' variables.
     case Lambda(vl,lambdaexpr) =>
       if ((this)==cterm ||
         (cterm.lambdap &&
           EqualmodAC.eqlmod_ac_quant(vl,lambdaexpr,
           cterm.vl,cterm.lambdaexpr))) sterm
       else if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vl)) this
       else {
         val sfma = lambdaexpr.subst_trm(cterm, sterm)
         if (lambdaexpr eq sfma) this  //no subst done
         else Lambda(vl,sfma)
       }
     // The program is rewritten regardless of the capture test. The formula and exceptions are
     // rewritten only when the program assigns none of the variables of cterm or sterm. Example: a
     // program assigning x with cterm x+1 leaves the postcondition untouched, since x after the
     // run may differ.
     case Boxe(prog,fma,exceptions) => {
       val sprg = if (SubstTermInProgAllowed) prog.subst_trm(cterm,sterm) else prog
       if (!(sprg eq prog)) setSubstTermInProg
       val asgv = prog.asgv
       val (sfm1,rex1) = if (disjoint_eq(asgv, cterm.vars) && disjoint_eq(asgv, sterm.vars))
         (fma.subst_trm(cterm,sterm),
          subst_trm_exceptions(exceptions,cterm,sterm))
       else (fma,exceptions)
       // eq is used for program and formula; exceptions need == because the exception list is
       // always rebuilt.
       if ((prog eq sprg) && (fma eq sfm1) && (rex1==exceptions)) this else Boxe(sprg,sfm1,rex1)
     }
     // Same steps as Boxe, for the diamond modality.
     case Diae(prog,fma,exceptions) => {
       val sprg = if (SubstTermInProgAllowed) prog.subst_trm(cterm,sterm) else prog
       if (!(sprg eq prog)) setSubstTermInProg
       val asgv = prog.asgv
       val (sfm1,rex1) = if (disjoint_eq(asgv, cterm.vars) && disjoint_eq(asgv, sterm.vars))
         (fma.subst_trm(cterm,sterm),
          subst_trm_exceptions(exceptions,cterm,sterm))
       else (fma,exceptions)
       if ((prog eq sprg) && (fma eq sfm1) && (rex1==exceptions)) this else Diae(sprg,sfm1,rex1)
     }
     // Same steps as Boxe, for the strong diamond.
     case Sdiae(prog,fma,exceptions) => {
       val sprg = if (SubstTermInProgAllowed) prog.subst_trm(cterm,sterm) else prog
       if (!(sprg eq prog)) setSubstTermInProg
       val asgv = prog.asgv
       val (sfm1,rex1) = if (disjoint_eq(asgv, cterm.vars) && disjoint_eq(asgv, sterm.vars))
         (fma.subst_trm(cterm,sterm),
          subst_trm_exceptions(exceptions,cterm,sterm))
       else (fma,exceptions)
       if ((prog eq sprg) && (fma eq sfm1) && (rex1==exceptions)) this else Sdiae(sprg,sfm1,rex1)
     }
     // Rely-guarantee formulas and last-step markers are returned unchanged.
     case Rgbox0(_,_,_,_,_,_,_) | Rgdia0(_,_,_,_,_,_,_,_) | Laststep | LastExc(_) => this
     // Primed and double-primed variables are matched as a whole; their inner variable is never
     // rewritten alone.
     case Prime(fm) =>
       if ((this)==cterm) sterm else this
     case Dprime(fm) =>
       if ((this)==cterm) sterm else this
     // Temporal operators are returned unchanged, so nothing beneath them is rewritten.
     case Alw(_) | Star(_) | Ev(_) => this
     case Snx(_) | Wnx(_) | Tlprefix(_,_) => this
     case Until(_,_) | Unless(_,_) | Sustains(_,_)=> this
     case Pall(_) => this
     case Pex(_) => this
     // The only wrapper here whose contents are rewritten; rebuilt only when its inner expression
     // changed.
     case Numexpr(x) =>
       val sfma = x.subst_trm(cterm, sterm)
       if (x eq sfma) this  //no subst done
       else Numexpr(sfma)
     case Blocked => this
     case Varprogexpr(_,_) => this
     // Throws Brancherror instead of returning a result.
     case OldXov(_) => throw new Brancherror
   }
 }

 /******************************************************************************
 subst-term-prog replaces in a program) every occurrence of a term ``cterm'' by
 a term ``sterm'' also looking inside expressions.
 ******************************************************************************/

 trait SubstTermPExpr {
   this: PExpr =>

   /**
    * Program counterpart of subst_term_even_in_prog: the same reset order, the same result triple,
    * and the same failure on differing types.
    */
   def subst_term_prog(cterm: Expr,sterm: Expr, acilist: ACIList) : (PExpr,List[kiv.simplifier.Csimprule],Boolean) = {
     if (cterm.typ==sterm.typ) {
       Acmatch.init_acmatch(Nil,0)
       allowSubstTermInProg(true)
       InstallCode.maybe_install_ac(acilist)
       val res = subst_trm(cterm, sterm)
       val res_used = Acmatch.get_acmatch_usedrules
       return (res,res_used._1,getSubstTermInProg)
     }
     else fail
   }

   def subst_trm(cterm: Expr, sterm: Expr) : PExpr
 }

 trait SubstTermPAp {
   this: PAp =>

   /**
    * Function and arguments are rewritten as one list and split back into head and tail when
    * anything changed.
    */
   def subst_trm(cterm: Expr, sterm: Expr) : PAp = {
     val terms = (pfct::ptermlist)
     val sterms = smapcar ((term:PExpr) => term.subst_trm(cterm, sterm),
                            terms)
     if (terms eq sterms) this
     else  PAp(sterms.head, sterms.tail)
   }
 }

 trait SubstTermProg {
    this: Prog =>

  def subst_trm(cterm: Expr, sterm: Expr) : Prog = this match {
    // Each parallel assignment rewrites only its right-hand side.
    case Parasg1(assignlist1) =>
      val sassignlist = smapcar ((assign:Assign) => assign.subst_trm(cterm, sterm),
                                 assignlist1)
      if (assignlist1 eq sassignlist) this
      else Parasg1(sassignlist)
    // The first program is always rewritten. The second is rewritten only when the first assigns
    // no variable of cterm or sterm. Example: in x := x+1; y := f(x) with cterm f(x), the first
    // part assigns x, so y := f(x) is kept.
    case Comp(prog1, prog2) =>
      val sprg1 = prog1.subst_trm(cterm, sterm)
      val prog1asgv = prog1.asgv
      val sprg2 = if (disjoint_eq(prog1asgv, cterm.vars) && disjoint_eq(prog1asgv, sterm.vars))
        prog2.subst_trm(cterm,sterm)
      else prog2
      if ((prog1 eq sprg1) && (prog2 eq sprg2)) this
      else Comp(sprg1,sprg2)
    case If0(bxp, prog1, optprog2) =>
      val sbx = bxp.subst_trm(cterm, sterm)
      val sprg1 = prog1.subst_trm(cterm, sterm)
      val soptprg2 = optprog2.map(_.subst_trm(cterm, sterm))
      // orNull turns two Nones into null eq null, so a missing else branch counts as unchanged.
      if ((bxp eq sbx) && (prog1 eq sprg1) && (optprog2.orNull eq soptprg2.orNull)) this
      else If0(sbx,sprg1,soptprg2)
    case Itlif0(bxp, prog1, optprog2) =>
         val sbx = bxp.subst_trm(cterm, sterm)
         val sprg1 = prog1.subst_trm(cterm, sterm)
         val soptprg2 = optprog2.map(_.subst_trm(cterm, sterm))
         if ((bxp eq sbx) && (prog1 eq sprg1) && (optprog2.orNull eq soptprg2.orNull)) this
         else Itlif0(sbx,sprg1,soptprg2)
    // Only the value parameters are rewritten; variable and output parameters are kept.
    case Call(proc, Apl(valparams, varparams, outparams)) =>
      val svalparams = smapcar ((term:PExpr) => term.subst_trm(cterm, sterm),
                                valparams)
      if ((valparams) eq svalparams) this
      else Call(proc,Apl(svalparams, varparams, outparams))
    // Rewrites the extra expression cxp as well as the value parameters.
    case Bcall(proc, Apl(valparams, varparams, outparams), cxp) => //similar to if0
      val scxp = cxp.subst_trm(cterm,sterm)
      val svalparams = smapcar ((term:PExpr) => term.subst_trm(cterm, sterm),
                                valparams)
      if ((cxp eq scxp) && (valparams eq svalparams)) this
      else Bcall(proc,Apl(svalparams, varparams, outparams),scxp)
    // Body and each handler are rewritten independently. An unchanged handler is returned as the
    // same object, so the pairwise eq test can recognise an unchanged list.
    case TryCatch(prog,handlers) =>   {
      val rprg = prog.subst_trm(cterm, sterm)  //call subst-trm recursively for prog
      val rhandlers = for (handler <- handlers) yield
        (handler match {
          case OpHandler(op,prog1) => {
            val rprg1 = prog1.subst_trm(cterm,sterm)
            if (prog1 eq rprg1) handler else OpHandler(op,rprg1)
          }
          case DefaultHandler(prog1) => {
            val rprg1 = prog1.subst_trm(cterm,sterm)
            if (prog1 eq rprg1) handler else DefaultHandler(rprg1)
          }
        })
      if ((prog eq rprg) && handlers.corresponds(rhandlers)(_ eq _)) this
      else TryCatch(rprg, rhandlers)
    }
    case MatchProg(matchVar,matchCases) => { //similar to choose --Treat these just as Case-Raw Schichten
      // Collects the variables bound by all case patterns. Overlap with the variables of cterm or
      // sterm leaves the whole match unchanged.
      val mcpatvars = nreverse(adjoinmap((x:MatchCase,y:List[Xov]) => x.vrs_matchcasepat(y), matchCases, Nil))
      if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), mcpatvars))
        return this
      val rmatchCases = for (mc <- matchCases) yield {
        val rprog = mc.prog.subst_trm(cterm, sterm)
        if (mc.prog eq rprog) mc else MatchCase(mc.matchPat,rprog)
      }
      if (matchCases.corresponds(rmatchCases)(_ eq _)) return this
      else return MatchProg(matchVar,rmatchCases)
    }
    // Throw0 is returned unchanged, arguments included.
    case Throw0(_,_) => this    //check if this is correct
    // Only the loop test is rewritten; the body is kept. Both terms must have variables, and
    // neither may share one with the body's assigned variables. Example: a cterm without variables
    // leaves the loop unchanged.
    case While(bxp, prog) => //if cterm not fre or sterm not free Asgvs return this TODO: Check if Conditions as in if0 and bcall are sufficient
      val asgvs = prog.asgv
      val fcterm = cterm.vars
      val fsterm = sterm.vars
      if (!(fcterm.nonEmpty && fsterm.nonEmpty && disjoint_eq(fcterm, asgvs) && disjoint_eq(fsterm, asgvs))) this
      else {
          val sbx = bxp.subst_trm(cterm,sterm)
          if (bxp eq sbx) this else While(sbx, prog)
        }
    case Itlwhile(bxp, prog) => //if cterm not fre or sterm not free Asgvs return this TODO: Check if Conditions as in if0 and bcall are sufficient
      val asgvs = prog.asgv
      val fcterm = cterm.vars
      val fsterm = sterm.vars
      if (!(fcterm.nonEmpty && fsterm.nonEmpty && disjoint_eq(fcterm, asgvs) && disjoint_eq(fsterm, asgvs))) this
      else {
        val sbx = bxp.subst_trm(cterm,sterm)
        if (bxp eq sbx) this else Itlwhile(sbx, prog)
      }
    // When is returned unchanged.
    case When(clist) => this  //check if this is correct
    // Only cxp is rewritten; the loop body is kept.
    case Loop(prog, cxp) => {
      val scx = cxp.subst_trm(cterm,sterm)
      if (cxp eq scx) this else Loop(prog,scx)
    }
    case Pstar(_) => this
    case Let(vdecllist, prog) => {
      // The declared variables bind in the body, so overlap with the variables of cterm or sterm
      // skips the whole block. Otherwise both the initialising terms and the body are rewritten.
      val vvs = nreverse(adjoinmap((x:Vdecl,y:List[Xov]) =>  x.vrs_vdeclvar(y), vdecllist, Nil))
      if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vvs))
        return this
      val svdecllist = smapcar((vdecl:Vdecl)=> vdecl.subst_trm(cterm, sterm), vdecllist)
      val svdl = if (vdecllist eq svdecllist) vdl else svdecllist
      val sprg = prog.subst_trm(cterm, sterm)
      if ((vdl eq svdl) && (prog eq sprg)) this
      else Let(svdl,sprg)
    }
    case Itllet(vdecllist, prog) => {
      // Same treatment as Let.
      val vvs = nreverse(adjoinmap((x:Vdecl,y:List[Xov]) => x.vrs_vdeclvar(y), vdecllist, Nil))
      if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vvs))
        return this
      val svdecllist = smapcar((vdecl:Vdecl)=> vdecl.subst_trm(cterm, sterm), vdecllist)
      val svdl = if (vdecllist eq svdecllist) vdl else svdecllist
      val sprg = prog.subst_trm(cterm, sterm)
      if ((vdl eq svdl) && (prog eq sprg)) this
      else Itllet(svdl,sprg)
    }
    case Skip => this
    case Abort => this
    case Choose(choosevl, bxp, prog1, prog2) => {
      // The choose variables bind in the test and in both branches, so overlap with the variables
      // of either term leaves the whole construct unchanged.
      val varsvl = nreverse(adjoinmap((x:Expr, y: List[Xov]) => x.vrs(y), choosevl, Nil))
      if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), varsvl))
        return this
      val sprg = prog1.subst_trm(cterm, sterm)
      val sprg2 = prog2.subst_trm(cterm, sterm)
      val sbx = bxp.subst_trm(cterm, sterm)
      if ((bxp eq sbx) && (prog1 eq sprg) && (prog2 eq sprg2)) this
      else Choose(choosevl,sbx,sprg,sprg2)
    }
    case Itlchoose(choosevl, bxp, prog1, prog2) => {
      // Same treatment as Choose.
      val varsvl = nreverse(adjoinmap((x:Expr, y: List[Xov]) => x.vrs(y), choosevl, Nil))
      if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), varsvl))
        return this
      val sprg = prog1.subst_trm(cterm, sterm)
      val sprg2 = prog2.subst_trm(cterm, sterm)
      val sbx = bxp.subst_trm(cterm, sterm)
      if ((bxp eq sbx) && (prog1 eq sprg) && (prog2 eq sprg2)) this
      else Itlchoose(choosevl,sbx,sprg,sprg2)
    }
    // Like Choose with one branch; orgf is carried over unchanged.
    case Forall(forallvl, bxp, prog1, orgf) => { //similar to choose
      val varsvl = nreverse(adjoinmap((x:Expr, y: List[Xov]) => x.vrs(y), forallvl, Nil))
      if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), varsvl))
        return this
      val sprg = prog1.subst_trm(cterm, sterm)
      val sbx = bxp.subst_trm(cterm, sterm)
      if ((bxp eq sbx) && (prog1 eq sprg)) this
      else Forall(forallvl,sbx,sprg,orgf)
    }
    case Pblocked => this
    // Calls fail instead of returning a program.
    case IntPar(_,_,_,_,_,_) => fail
    // These parallel compositions are returned unchanged.
    case Rpar(_,_) => this                                  //check if this is correct
    case Spar(_,_) => this                                  //check if this is correct
    case Apar(_,_) => this                                  //check if this is correct
    // Only the waiting condition is rewritten.
    case Await(bxp) =>
      val sbx = bxp.subst_trm(cterm, sterm)
      if (bxp eq sbx) this
      else Await(sbx)
    // Both alternatives are rewritten independently, with no capture test between them.
    case Por(prog1, prog2) =>
      val sprg1 = prog1.subst_trm(cterm, sterm)
      val sprg2 = prog2.subst_trm(cterm, sterm)
      if ((prog1 eq sprg1) && (prog2 eq sprg2)) this
      else Por(sprg1,sprg2)
    // Same treatment as Por.
    case Itlpor(prog1, prog2) =>
      val sprg1 = prog1.subst_trm(cterm, sterm)
      val sprg2 = prog2.subst_trm(cterm, sterm)
      if ((prog1 eq sprg1) && (prog2 eq sprg2)) this
      else Itlpor(sprg1,sprg2)
    // The mover type is kept; the guard and the program are rewritten.
    case Atomic(movertype, bxp, prog1) => {
      val sbx = bxp.subst_trm(cterm, sterm)
      val sprg = prog1.subst_trm(cterm, sterm)
      if ((bxp eq sbx) && (prog1 eq sprg)) this
      else Atomic(movertype,sbx,sprg)
    }
    // Wraps an expression, which is rewritten by the expression subst_trm.
    case Exprprog(fma) => {
      val rfm = fma.subst_trm(cterm, sterm)
      if (fma eq rfm) this
      else Exprprog(rfm)
    }
    // Throws Typeerror instead of returning a program.
    case Precall(_,_) => throw Typeerror(List("subst-term-precall"))
    // The optional action and program are rewritten, while the label and assertions are left as
    // they are.
    case Annotated(optlabel, optaction, assertions, optprog) => {
      val sprg = optprog.map(_.subst_trm(cterm,sterm))
      val sact = optaction.map(_.subst_trm(cterm,sterm))
      if ((sprg.orNull eq optprog.orNull) && (optaction.orNull eq sact.orNull)) this else Annotated(optlabel,sact,assertions,sprg) // skip subst in assertionlist (with care!)
    }
    // Like Annotated, and also rewrites the substitution list; label and proc are kept.
    case Labeled3(label,proc, optaction, substlist, optprog) => {
      val sprg = optprog.map(_.subst_trm(cterm,sterm))
      val sact = optaction.map(_.subst_trm(cterm,sterm))
      val ssubst = substlist.subst_trm(cterm,sterm)
      if ((sprg.orNull eq optprog.orNull) && (ssubst eq substlist) && (optaction.orNull eq sact.orNull)) this else Labeled3(label,proc, sact, ssubst, sprg) // skip subst in assertionlist (with care!)
    }
    // The optional returned expression is rewritten; orNull lets None compare as unchanged.
    case ReturnProg(retlabel, retexpr) => {
      val sexp = retexpr.map(_.subst_trm(cterm,sterm))
      if (retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel,sexp)
    }

    // The target is kept and only the body is rewritten.
    case ReturnAsg(optXov,body) => {
      val sbody = body.subst_trm(cterm,sterm)
      if (sbody eq body) this else ReturnAsg(optXov,sbody)
    }
   }
 }

 trait SubstTermAssign {
   this: Assign =>

   /**
    * Only right-hand sides are rewritten; the assigned variable is never replaced.
    */
   def subst_trm(cterm: Expr, sterm: Expr) : Assign = this match {
     case Asg(vari, term) =>
       val strm = term.subst_trm(cterm, sterm)
       if (term eq strm) this
       else Asg(vari,strm)
     // Rasg has no term to rewrite and is returned unchanged.
     case Rasg(_) => this
     case Casg(vari,term) =>
       val strm = term.subst_trm(cterm, sterm)
       if (term eq strm) this
       else Casg(vari,strm)
   }
 }

 trait SubstTermVdecl {
   this: Vdecl =>

   /**
    * A declaration with an initialising term rewrites that term; the declared variable is kept.
    */
   def subst_trm(cterm: Expr, sterm: Expr) : Vdecl = this match {
     case Rvardecl(_) => this
     case Vardecl(vari,term) =>
       val strm = term.subst_trm(cterm, sterm)
       if (term eq strm) this
       else Vardecl(vari,strm)
   }
 }

 trait SubstTermSubstlist {
   this: Substlist =>

   /**
    * Only the terms are rewritten, never the variables they are bound to. The result is rebuilt
    * only when some term changed.
    */
   def subst_trm(cterm: Expr, sterm: Expr) : Substlist = {
     val sutermlist0 = for (u<-sutermlist) yield u.subst_trm(cterm,sterm)
     if (!Forall2((t0:Expr,t1:Expr) =>t0 eq t1,sutermlist,sutermlist0)) Substlist(suvarlist, sutermlist0) else this
   }
 }
