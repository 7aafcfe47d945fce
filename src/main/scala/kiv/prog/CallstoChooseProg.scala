/*
 * Replaces calls of listed procedures with a guarded nondeterministic choice, and walks every
 * other program form to reach nested calls. Each pair in ps links a procedure to a predicate
 * variable. Such a call becomes a test: if the predicate holds on the actual parameters, fresh
 * values satisfying the call's diamond are chosen and assigned to the var-parameters; otherwise
 * the program aborts. Many cases return this when every rewritten child is the same reference, so
 * untouched subtrees stay shared.
 */
package kiv.prog                  //Calls-to-choose

import kiv.expr._
import kiv.signature.DefNewSig
import kiv.util._
import kiv.expr.Exprfuns.mk_con_equation
import kiv.prog.ProgConstrs._
import kiv.expr.ExprConstrs._
import kiv.expr.ExceptionSpecification.default_dia
import kiv.util.Primitive.find

trait CallstoChooseProg {
  this: Prog =>

  def calls_to_choose(ps: List[(Proc, Xov)]): Prog = this match {
    // A parallel assignment is rebuilt only when some assignment in it changed by reference.
    case Parasg1(assignlist1) => { val sassignlist1 = Primitive.smapcar((x:Assign)=>x.calls_to_choose(ps), assignlist1)
                                   if (assignlist1 eq sassignlist1) this else Parasg1(sassignlist1) }
    case biprg: BinaryProg => { val rprog1 = biprg.prog1.calls_to_choose(ps)
    	val rprog2 = biprg.prog2.calls_to_choose(ps)
    	biprg.BinaryProg(rprog1,rprog2) }
    case ai: AnyIf => {
      var sbxp = ai.bxp.calls_to_choose(ps)
      var sprog1 = ai.prog1.calls_to_choose(ps)
      var soptprog2 = ai.optprog2.map((x:PExpr)=>x.calls_to_choose(ps))
      ai.AnyIf(sbxp, sprog1, soptprog2)  }
    // Throw0 is returned unchanged without visiting its fields.
    case Throw0(_, _) => this
    case TryCatch(prog, handlers) => {
      val rprog = prog.calls_to_choose(ps)
      val shandlers = Primitive.smapcar((x:ExceptionHandler)=>x.calls_to_choose(ps), handlers)
      if ((handlers eq shandlers) && (prog eq rprog)) this else
        TryCatch(rprog, shandlers) }
    case MatchProg(matchVar, matchCases) => {
      // Each match case is rebuilt only if its pattern or program changed; the matched variable
      // itself is not rewritten.
      val smatchCases = Primitive.smapcar((mc: MatchCase) => {
          val rpat = mc.matchPat.calls_to_choose(ps)
          val sprog = mc.prog.calls_to_choose(ps)
          if ((mc.matchPat eq rpat) && (mc.prog eq sprog)) mc else
            MatchCase(rpat, sprog) }, matchCases)
      if (matchCases eq smatchCases) this else
        MatchProg(matchVar, smatchCases)
    }
    case aw: AnyWhile => {
      var sbxp = aw.bxp.calls_to_choose(ps)
      var sprog = aw.prog.calls_to_choose(ps)
      aw.AnyWhile(sbxp,sprog) }
    case l @ Loop(prog, cxp) => { val sprog=prog.calls_to_choose(ps);val sctr=cxp.calls_to_choose(ps)
                                if ((cxp eq sctr)&&(prog eq sprog)) this else Loop(sprog,sctr)}
    // a call of a listed procedure becomes: if its predicate holds, choose new
    // var-parameter values satisfying the call's diamond and assign them, else abort
    case cprg @ Call(proc, apl) =>
      Basicfuns.orl({
        // find compares procedures by reference, so only the Proc objects held in ps match; the
        // unchanged call is passed to orl as the alternative.
        val predv = find((pa:(Proc,Xov)) => pa._1 eq proc,ps)._2
        val valparams = apl.avalueparams
        // Free variables of the value parameters are collected as a union and, with the
        // var-parameters, form the forbidden set, so fresh names clash with none of them.
        val freevalparams = Primitive.detunionmap_eq((x:PExpr)=>x.vars,valparams)
        val varparams0 = apl.avarparams
        val varparams = Basicfuns.el2xl(varparams0)
        val forbs = freevalparams ::: varparams
        // One fresh variable is made per var-parameter, avoiding forbs; for a call p(x+z; y),
        // forbs is x, z, y, and one new variable distinct from all three stands for y.
        val newvarparams = DefNewSig.new_xov_list(varparams,forbs,forbs,true)
        // Map2 pairs each var-parameter with its fresh variable in order, giving one parallel
        // assignment that copies the chosen values back.
        val pasg =  mkparasg1(Primitive.Map2((vari:Xov,term:PExpr) => mkasg(vari,term),varparams,newvarparams))
        // Equations tie the original var-parameter expressions to the fresh variables and serve as
        // the diamond's postcondition over the call itself.
        val vareqs = mk_con_equation(varparams0,newvarparams)
        // The predicate receives the value and var-parameters in call order; if it fails, or no
        // fresh values satisfy the diamond, the result is Abort.
        mkif(mkpap(predv,valparams:::varparams0),
             mkchoose(newvarparams,mkdia(this,vareqs,default_dia),pasg,Abort),
             Some(Abort))
      },
      this)
    // Bcall and Precall have no rewrite; each stops the traversal with a user error naming its
    // form.
    case _: Bcall => throw Usererror(List("calls-to-choose-bcall"))
    case let: AnyLet => {
      val svdl = Primitive.smapcar((vdl:Vdecl)=>vdl.calls_to_choose(ps), let.vdl)
      val sprog = let.prog.calls_to_choose(ps)
      let.AnyLet(svdl, sprog) }
    case Skip | Abort => this
    case choose: AnyChoose => {
      var sbxp = choose.simplebxp.calls_to_choose(ps)
      var sprog = choose.prog.calls_to_choose(ps)
      // All three parts of a choose are rewritten, including the second program prog2; the chosen
      // variables are kept as they are.
      val sprog2 = choose.prog2.calls_to_choose(ps)
      choose.AnyChoose(choose.choosevl,sbxp, sprog,sprog2) }
    case Forall(forallvl, bxp, prog, optrgfair) => {
      var sbxp = bxp.calls_to_choose(ps)
      var sprog = prog.calls_to_choose(ps)
      if ((bxp eq sbxp) && (prog eq sprog)) this else
        Forall(forallvl, sbxp, sprog, optrgfair) }
    case Pblocked => this
    case uprg:UnaryProg => val rprog = uprg.prog.calls_to_choose(ps)
                           uprg.UnaryProg(rprog)
    case o@IntPar(lbl1,prog1,lbl2,prog2,fair,pre) => {
                  val slbl1 = lbl1.calls_to_choose(ps); val sprog1=prog1.calls_to_choose(ps)
                   val slbl2 = lbl2.calls_to_choose(ps); val sprog2=prog2.calls_to_choose(ps)
                   // Both labels and both branches of the interleaving are rewritten; the fair and
                   // pre values are copied as they are.
                   if ((lbl1 eq slbl1)&&(prog1 eq sprog1)&&((lbl2 eq slbl2)&&(prog2 eq sprog2))) this else
                     IntPar(slbl1,sprog1,slbl2,sprog2,fair,pre) }
    case Await(bxp) => {
      var sbxp = bxp.calls_to_choose(ps)
      if (bxp eq sbxp) this else Await(sbxp) }
    case o@Atomic(movertype, bxp, prog) => {
      var sbxp = bxp.calls_to_choose(ps)
      var sprog = prog.calls_to_choose(ps)
      if ((bxp eq sbxp) && (prog eq sprog)) this else
        Atomic(movertype, sbxp, sprog) }
    case Exprprog(_) => this
    case Precall(_, _) => throw Usererror(List("calls-to-choose-precall"))
    // Annotated and Labeled3 rewrite only their optional program; without one they are returned as
    // is.
    case r @ Annotated(label,optaction,annotation,optProg) => {
      optProg match {
        case Some(prog) => val sprog=prog.calls_to_choose(ps)
                           if (prog eq sprog) this else Annotated(label,optaction,annotation,Some(sprog))
        case None       => this
      }
    }
    case l @ Labeled3(label,proc,optaction,substlist,optProg) =>
      optProg match {
        case Some(prog) => val sprog = prog.calls_to_choose(ps)
                           if (prog eq sprog) this else
                             Labeled3(label,proc,optaction,substlist,Some(sprog))
        case None       => this
      }
    case r @ ReturnProg(retlabel,retexpr) => {
      val sexp = retexpr.map(_.calls_to_choose(ps))
      // orNull lets None compare equal to None, so a missing return value keeps the node
      // unchanged.
      if (retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel,sexp)
    }
    case r @ ReturnAsg(optXov,body) => {
      val sbody = body.calls_to_choose(ps)
      if (body eq sbody) this else ReturnAsg(optXov,sbody)
    }
  }
}
