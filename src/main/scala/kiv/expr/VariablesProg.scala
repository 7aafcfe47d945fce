/*
 * Extends programs with mvtize_tlprog_h, which rebuilds each program constructor as its Pat
 * counterpart with one shared ali. Expressions go to mvtize_h or mvtize_h_pexpr, assignments to
 * mvtize_tlasg_h, actual parameters to mvtize_tlapl_h and declarations to mvtize_tlvdecl_h. It
 * also supplies terms_of_prog and terms_of_tlpexpr, which the expression-side collectors call to
 * gather terms from programs. Both drop a term when it mentions a variable that the enclosing
 * construct assigns, declares or chooses before the term is evaluated. A construct without a case
 * yields no terms.
 */
package kiv.expr

import kiv.mvmatch.{PatApar, PatAtomic, PatAwait, PatBcall, PatCall, PatChoose, PatComp, PatDefaultHandler, PatEhl1,
  PatExprprog, PatForall, PatIf0, PatIpar, PatIparl, PatIparlb, PatIparr, PatIparrb, PatItlchoose, PatItlif0,
  PatItllet, PatItlpor, PatItlwhile, PatLet, PatLoop, PatMatchCase, PatMatchProg, PatNfipar, PatNfiparl,
  PatNfiparlb, PatNfiparr, PatNfiparrb, PatOp1, PatOpHandler, PatPExpr, PatParasg1, PatPor, PatProg, PatPstar,
  PatReturnAsg, PatRpar, PatSpar, PatThrow0, PatTryCatch, PatVdl1, PatVl1, PatWhen, PatWhile, Termmv}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.util.{Primitive, Typeerror}

trait VariablesProg {this: Prog =>


 /**
  * A program in program-expression position is converted as a program, and the PatProg is returned
  * as a PatPExpr.
  */
 def mvtize_h_pexpr(ali: List[(Xov, Termmv)]) : PatPExpr = mvtize_tlprog_h(ali)

 def mvtize_tlprog_h(ali : List[(Xov, Termmv)]) : PatProg =
   this match {
    // Each assignment of the parallel assignment is converted in list order.
    case Parasg1(asgl) => PatParasg1(asgl.map(_.mvtize_tlasg_h(ali)))
    case Comp(prog1, prog2) => PatComp(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case If0(bxp, prog1, optprog2) =>
      PatIf0(bxp.mvtize_h_pexpr(ali),prog1.mvtize_tlprog_h(ali),optprog2.map(_.mvtize_tlprog_h(ali)))
    case Itlif0(bxp, prog1, optprog2) =>
      PatItlif0(bxp.mvtize_h_pexpr(ali),prog1.mvtize_tlprog_h(ali),optprog2.map(_.mvtize_tlprog_h(ali)))
    // The operator is only wrapped with PatOp1, ty is passed through unchanged, and ali is not
    // consulted.
    case Throw0(op, ty) => PatThrow0(PatOp1(op), ty)
    // The body and every handler are converted; an operator handler keeps its operator, wrapped
    // with PatOp1.
    case TryCatch(prog, handlers) =>
      val pprog=prog.mvtize_tlprog_h(ali)
      val phandlers = handlers.map(_ match {
        case OpHandler (op, prog) => PatOpHandler(PatOp1(op), prog.mvtize_tlprog_h(ali))
        case DefaultHandler (prog) => PatDefaultHandler(prog.mvtize_tlprog_h(ali))
      })
      PatTryCatch(pprog, PatEhl1(phandlers))
    // Both the matched expression and each case pattern go through mvtize_h, so ali also rewrites
    // variables inside patterns.
    case MatchProg(mv, mcs) => val pmv=mv.mvtize_h(ali)
      val pmcs=mcs.map(mc => PatMatchCase(mc.matchPat.mvtize_h(ali),mc.prog.mvtize_tlprog_h(ali)))
      PatMatchProg(pmv,pmcs)
    case While(bxp, prog) =>
      PatWhile(bxp.mvtize_h_pexpr(ali),prog.mvtize_tlprog_h(ali))
    case Itlwhile(bxp, prog) =>
      PatItlwhile(bxp.mvtize_h_pexpr(ali),prog.mvtize_tlprog_h(ali))
    case Loop(prog, cxp) => PatLoop(prog.mvtize_tlprog_h(ali),cxp.mvtize_h(ali))
    // The procedure is kept as it is; only the actual parameter list is converted.
    case Call(proc, apl) =>
      PatCall(proc,apl.mvtize_tlapl_h(ali))
    case Bcall(proc, apl, cxp) =>
      PatBcall(proc,apl.mvtize_tlapl_h(ali),cxp.mvtize_h(ali))
    // Unlike All in mvtize_h, no renaming happens: declarations and body use the same ali, so a
    // declared variable paired in ali is replaced in both.
    case Let(vdl, prog) =>
      PatLet(PatVdl1(vdl.map(_.mvtize_tlvdecl_h(ali))),prog.mvtize_tlprog_h(ali))
    case Itllet(vdl, prog) =>
      PatItllet(PatVdl1(vdl.map(_.mvtize_tlvdecl_h(ali))),prog.mvtize_tlprog_h(ali))
    case When(prog) => PatWhen(prog.mvtize_tlprog_h(ali))
    case Choose(choosevl, simplebxp, prog, prog2) =>
      val mvvl = choosevl.map(_.mvtize_h(ali))
      PatChoose(PatVl1(mvvl), simplebxp.mvtize_h(ali),
                prog.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case Itlchoose(choosevl, simplebxp, prog, prog2) =>
      val mvvl = choosevl.map(_.mvtize_h(ali))
      PatItlchoose(PatVl1(mvvl), simplebxp.mvtize_h(ali), 
                   prog.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    // The fairness option is passed through unchanged.
    case Forall(forallvl, simplebxp, prog, optrgfair) =>
      val mvvl = forallvl.map(_.mvtize_h(ali))
      PatForall(PatVl1(mvvl), simplebxp.mvtize_h(ali),prog.mvtize_tlprog_h(ali), optrgfair)
    // Constant programs are returned as they are.
    case Skip => Skip
    case Abort => Abort
    case Pblocked => Pblocked

    case Pstar(prog) => PatPstar(prog.mvtize_tlprog_h(ali))
    // The precedence and fairness pair selects one of ten constructors: fair ones are PatIpar* and
    // unfair ones PatNfipar*. Each constructor receives both labels and both programs, converted
    // in the same order.
    case IntPar(lbl1, prog1, lbl2, prog2, fair, prec) =>
      (prec, fair) match {
        case (PrecLeft, true) => PatIparl(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecLeft, false) => PatNfiparl(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecLeftBlocked, true) => PatIparlb(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecLeftBlocked, false) => PatNfiparlb(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecRight, true) => PatIparr(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecRight, false) => PatNfiparr(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecRightBlocked, true) => PatIparrb(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecRightBlocked, false) => PatNfiparrb(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecSame, true) => PatIpar(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        case (PrecSame, false) => PatNfipar(lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
      }
    case Rpar(prog1, prog2) =>
      PatRpar(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case Spar(prog1, prog2) =>
      PatSpar(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case Apar(prog1, prog2) =>
      PatApar(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case Await(simplebxp) => PatAwait(simplebxp.mvtize_h(ali))
    case Por(prog1, prog2) =>
      PatPor(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case Itlpor(prog1, prog2) =>
      PatItlpor(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
    case Atomic(movertype, simplebxp, prog) =>
      PatAtomic(movertype,simplebxp.mvtize_h(ali),prog.mvtize_tlprog_h(ali))
    case Exprprog(fma) => PatExprprog(fma.mvtize_h(ali))

    // These constructors have no Pat form, and each raises Typeerror carrying the printed program.
    case Precall(_, _) => throw Typeerror(List(Prettyprint.lformat("mvtize undefined for ~A", this)))
    case ReturnProg(_, _) => throw Typeerror(Prettyprint.lformat("mvtize undefined for ~A", this))
    case Annotated(_, _, _, _) => throw Typeerror(Prettyprint.lformat("mvtize undefined for ~A", this))
    case Labeled3(_, _, _, _, _) => throw Typeerror(Prettyprint.lformat("mvtize undefined for ~A", this))
    // The optional result variable is converted only when present, and the body goes through
    // mvtize_h_pexpr.
    case ReturnAsg(optXov, body) =>
      PatReturnAsg(optXov.map(_.mvtize_h(ali)), body.mvtize_h_pexpr(ali))
  }

 /**
  * Collects terms of a non-temporal program in evaluation order. Constructs without a case, such
  * as While, give the empty list.
  */
 def terms_of_prog(elimrulep : Boolean, elimheup : Boolean) : List[Expr] = 
   this match {
    // Random assignments (rasgp) have no right-hand side and are skipped. Terms mentioning any
    // assigned variable are removed, so x := y + 1, z := x keeps y + 1 and y but drops x.
    case Parasg1(assignlist) => 
      val vars = assignlist.map(_.vari)
      Primitive.FlatMap((x: PExpr) =>
        x.terms_of_pexpr(elimrulep, elimheup))(
        assignlist.filterNot(_.rasgp).map(_.term)).filter(
        ter => Primitive.disjoint_eq(ter.vars, vars))
    // Terms of prog2 that mention a variable assigned by prog1 are dropped. After x := 1, a term x
    // + y from prog2 is removed while prog1's own terms all stay.
    case Comp(prog1, prog2) => 
      val vars = prog1.asgvars
      prog1.terms_of_pexpr(elimrulep, elimheup) :::
      prog2.terms_of_pexpr(elimrulep, elimheup).filter(
        ter => Primitive.disjoint_eq(ter.vars, vars))
    // With elimrulep set, only the condition's terms are kept and both branches are skipped.
    case If(bxp, prog1, prog2) => 
      bxp.terms_of_pexpr(elimrulep, elimheup) ::: 
      (if (elimrulep) List()
       else prog1.terms_of_pexpr(elimrulep, elimheup) :::
            prog2.terms_of_pexpr(elimrulep, elimheup))
    case Itlif(bxp, prog1, prog2) => 
      bxp.terms_of_pexpr(elimrulep, elimheup) ::: 
      (if (elimrulep) List()
       else prog1.terms_of_pexpr(elimrulep, elimheup) :::
            prog2.terms_of_pexpr(elimrulep, elimheup))
    // Value parameters are scanned for terms, while reference parameters are appended as they
    // stand unless elimrulep is set.
    case Call(proc, apl)  => 
      Primitive.FlatMap((x: PExpr) => 
      	x.terms_of_pexpr(elimrulep, elimheup))(apl.avalueparams) :::
      (if (elimrulep) List() else apl.avarparams)
    // The expression cxp is scanned before the value parameters.
    case Bcall(proc, apl, cxp)  => 
      Primitive.FlatMap((x: PExpr) => 
      	x.terms_of_pexpr(elimrulep, elimheup))(cxp :: apl.avalueparams) :::
      (if (elimrulep) List() else apl.avarparams)
    // Initial values are scanned unfiltered, and random declarations (rvardeclp) have none. Body
    // terms mentioning any declared variable are removed.
    case Let(vdl, prog) => 
      val vars = vdl.map(_.vari)
      Primitive.FlatMap((vd: Vdecl) => 
      	if (vd.rvardeclp) List() 
      	else vd.term.terms_of_pexpr(elimrulep, elimheup))(vdl) ::: 
      prog.terms_of_pexpr(elimrulep, elimheup).filter(
        ter => Primitive.disjoint_eq(ter.vars, vars))
    // Terms of prog that use a chosen variable are dropped; the guard's terms and prog2's terms
    // are kept unfiltered.
    case Choose(choosevl, simplebxp, prog, prog2) => 
      simplebxp.terms_of_expr(elimrulep, elimheup) ::: 
      prog.terms_of_pexpr(elimrulep, elimheup).filter(
        ter => Primitive.disjoint_eq(ter.vars, choosevl)) :::
      prog2.terms_of_pexpr(elimrulep, elimheup)
    // Only cxp is scanned; the loop body contributes nothing.
    case Loop(prog, cxp) => cxp.terms_of_expr(elimrulep, elimheup)
    case Atomic(movertype, simplebxp, prog) => 
      simplebxp.terms_of_expr(elimrulep, elimheup) :::
      prog.terms_of_pexpr(elimrulep, elimheup)
    case _ => List()
  }

 /**
  * Temporal counterpart of terms_of_prog that passes prg along. Call and Bcall append reference
  * parameters whatever elimrulep is, While explicitly yields nothing, and Itlif and Choose have no
  * case here, so they give the empty list.
  */
 def terms_of_tlpexpr(prg: Prog, elimrulep: Boolean, elimheup: Boolean): List[Expr] =
   this match {
     case Parasg1(assignlist) =>
       val vars = assignlist.map(_.vari)
       Primitive.FlatMap((x: PExpr) => x.terms_of_tlpexpr(prg, elimrulep, elimheup))(assignlist.filterNot(_.rasgp).map(_.term)).filter(
         ter => Primitive.disjoint_eq(ter.vars, vars))
     case Comp(prog1, prog2) =>
       val vars = prog1.asgvars
       prog1.terms_of_tlpexpr(prg, elimrulep, elimheup) :::
         prog2.terms_of_tlpexpr(prg, elimrulep, elimheup).filter(ter => Primitive.disjoint_eq(ter.vars, vars))
     case If(bxp, prog1, prog2) =>
       bxp.terms_of_tlpexpr(prg, elimrulep, elimheup) :::
         (if (elimrulep) List()
         else prog1.terms_of_tlpexpr(prg, elimrulep, elimheup) :::
           prog2.terms_of_tlpexpr(prg, elimrulep, elimheup))
     case Call(proc, apl) =>
       Primitive.FlatMap((x: PExpr) =>
         x.terms_of_tlpexpr(prg, elimrulep, elimheup))(apl.avalueparams) :::
         apl.avarparams
     case Bcall(proc, apl, cxp) =>
       Primitive.FlatMap((x: PExpr) =>
         x.terms_of_tlpexpr(prg, elimrulep, elimheup))(cxp :: apl.avalueparams) :::
         apl.avarparams
     case Let(vdl, prog) =>
       val vars = vdl.map(_.vari)
       vdl.flatMap((vd: Vdecl) =>
         if (vd.rvardeclp) List()
         else vd.term.terms_of_tlpexpr(prg, elimrulep, elimheup)) :::
         prog.terms_of_tlpexpr(prg, elimrulep, elimheup).filter(
           ter => Primitive.disjoint_eq(ter.vars, vars))
     case While(bxp, prog) => List()
     case Atomic(movertype, simplebxp, prog) =>
       simplebxp.terms_of_tlpexpr(prg, elimrulep, elimheup) :::
         prog.terms_of_tlpexpr(prg, elimrulep, elimheup)
     // cxp goes through terms_of_expr, so prg is not passed on.
     case Loop(prog, cxp) => cxp.terms_of_expr(elimrulep, elimheup)
     case _ => List()
   }
}
