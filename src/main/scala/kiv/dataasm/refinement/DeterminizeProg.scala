/*
 * Walks a program tree recursively, replacing nondeterministic constructs by conditionals and
 * determinizing every nested expression, parameter list, handler and assignment. Binary choices
 * (Por, Itlpor) become If0 or Itlif guarded by a fresh flexible boolean variable, while Choose and
 * Itlchoose become conditionals on their own test. The variables these steps make free are
 * recorded in dtrmvars in the shared determinize state. Each fresh variable is generated against
 * get_dtrmforbs and then added to it, so later generations treat it as taken. Most cases return
 * the original node when no child changed.
 */
package kiv.dataasm.refinement

import kiv.expr._
import kiv.prog._
import kiv.signature.{GlobalSig, DefNewSig}
import kiv.util.{Typeerror, Primitive}
import determinize._

trait DeterminizeProg { self : Prog =>

  def dtrminize : Prog =
    this match {
      case Atomic(movertype,bxp,prog) =>
        val sbxp = bxp.dtrminize
        val sprog = prog.dtrminize
        if((bxp eq sbxp) && (prog eq sprog)) this
        else  Atomic(movertype,sbxp,sprog)
      case Itlpor(prog1,prog2) =>
        val sprog1 = prog1.dtrminize
        val sprog2 = prog2.dtrminize
        // a fresh flexible boolean variable decides between the branches
        val newxov = DefNewSig.new_xov_list (List (GlobalSig.flexbool_var),get_dtrmforbs,get_dtrmforbs,true).head
        // Adding the variable to dtrmvars and to the forbidden list keeps it from being handed out
        // again by a later choice.
        dtrm_append_var(newxov)
        dtrm_append_forb(newxov)
        Itlif(newxov,sprog1,sprog2)
      // Same scheme as Itlpor, but the result is an If0 with the second program as its else part.
      case Por(prog1,prog2) =>
        val sprog1 = prog1.dtrminize
        val sprog2 = prog2.dtrminize
        val newxov = DefNewSig.new_xov_list (List (GlobalSig.flexbool_var),get_dtrmforbs,get_dtrmforbs,true).head
        dtrm_append_forb(newxov)
        dtrm_append_var(newxov)
        If0(newxov,sprog1,Some(sprog2))
      case ai: AnyIf =>
        val sbxp = ai.bxp.dtrminize
        val sprog1 = ai.prog1.dtrminize
        val soptprog2 = ai.optprog2.map(_.dtrminize)
        ai.AnyIf(sbxp,sprog1,soptprog2)
      case TryCatch(prog,handlers) =>
        val sprog = prog.dtrminize
        val shandlers = Primitive.smapcar( (handler : ExceptionHandler) => handler.dtrminize, handlers)
        // Handlers are compared with == instead of eq because ExceptionHandler.dtrminize always
        // builds new handler objects.
        if ((sprog eq prog) && (handlers == shandlers)) this
        else  TryCatch(sprog,shandlers)
       case MatchProg(matchvar, matchcases) => 
        val smatchcases = 
         // Only case bodies are determinized; the matched variable and the patterns stay as they
         // are, and an unchanged case is reused as the same object.
         Primitive.smapcar((mc:MatchCase) => 
            mc match{ case MatchCase(matchpat, prg) => val sprg3=  prg.dtrminize
                                                       if(prg eq sprg3) mc 
                                                       else MatchCase(matchpat, sprg3)}, matchcases )
        if(matchcases eq smatchcases) this
        else MatchProg(matchvar, smatchcases)

      // Throws carry nothing to determinize here, and neither do Skip, Abort and Pblocked below.
      case Throw0(_, _) => this
      // Rebuilt through the matched value's own AnyWhile method, with no eq shortcut here; AnyIf,
      // UnaryProg, AnyLet and BinaryProg are handled the same way.
      case aw @ AnyWhile(bxp, prog) =>
        val sbxp = bxp.dtrminize
        val sprog = prog.dtrminize
        aw.AnyWhile(sbxp, sprog) 
      case p @ UnaryProg(prog) =>
        val sprog = prog.dtrminize
         p.UnaryProg(sprog) 
      case Loop(prog, cxp) =>
        val sprog = prog.dtrminize
        val scxp = cxp.dtrminize
        if ((prog eq sprog) && (cxp eq scxp)) this
        else Loop(sprog, scxp)
      case Call(proc, apl) =>
	    val sapl = apl.dtrminize
        if (apl eq sapl) this
        else Call(proc, sapl)
      case Bcall(proc, apl, cxp) =>
        val sapl = apl.dtrminize
   	    val scxp = cxp.dtrminize
        if ((apl eq sapl) && (cxp eq scxp)) this
        else  Bcall(proc, sapl, scxp)
      case l @ AnyLet(vdl, prog) =>
        val svdl = Primitive.smapcar((vdecl : Vdecl) => vdecl.dtrminize, vdl)
        val sprog = prog.dtrminize
        l.AnyLet(svdl, sprog)
      case Skip  => this
      case Abort => this
      // The choose variables become free in the result: Choose([x], x > 0, p, q) turns into If0(x
      // > 0, p', Some(q')), and x is added to dtrmvars.
      case Choose(choosevl,simplebxp,prog,prog2) =>
        dtrm_append_vars(choosevl)
        val sbxp = simplebxp.dtrminize;
        val sprog = prog.dtrminize
        val sprog2 = prog2.dtrminize
        If0(sbxp,sprog,Some(sprog2))
      // Same as Choose, but the result is an Itlif.
      case Itlchoose(choosevl,simplebxp,prog,prog2) =>
        dtrm_append_vars(choosevl)
        val sbxp = simplebxp.dtrminize;
        val sprog = prog.dtrminize
        val sprog2 = prog2.dtrminize
        Itlif(sbxp,sprog,sprog2)
      case Forall(forallvl, bxp, prog, orgf) =>
        val sbxp = bxp.dtrminize 
        val sprog = prog.dtrminize
        if ((bxp eq sbxp) && (prog eq sprog)) this
        else   Forall(forallvl, sbxp, sprog, orgf)
      case Pblocked => this
      // Labels are determinized along with the programs; the fairness and precedence values are
      // carried over unchanged.
      case p @ IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        val slbl1 = lbl1.dtrminize;
        val sprog1 = prog1.dtrminize;
        val slbl2 = lbl2.dtrminize;
        val sprog2 = prog2.dtrminize;
        if ((lbl1 eq slbl1) && (prog1 eq sprog1) && 
            (lbl2 eq slbl2) && (prog2 eq sprog2))
          this;
        else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence) 
      case Await(bxp) => 
        val sbxp = bxp.dtrminize;
        if (bxp eq sbxp) this
         else Await(sbxp)
      case Exprprog(fma) => 
        val rfma = fma.dtrminize;
        if (fma eq rfma) this
        else Exprprog(rfma)
    case Precall(_, _) => 
      // Precall has no determinized form and aborts the traversal with a Typeerror.
      throw(Typeerror(List("dtrminize-preprocdeclc undefined")))
    case Annotated(optlabel, optaction, assertionlist, optprog) =>
      val sact = optaction.map(_.dtrminize)
      val sprg = optprog.map(_.dtrminize)
      // orNull maps None to null, so two Nones compare as eq; with optaction None and optprog
      // Some(p) where p is unchanged, this is returned. The assertion list is never determinized.
      if ((sprg.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) this
      else Annotated(optlabel, sact, assertionlist, sprg) 
    // Same Option handling as Annotated; label, procedure and substitution list are kept.
    case Labeled3(label, proc, optaction, substlist, optprog) => 
      val sact = optaction.map(_.dtrminize)
      val sprg = optprog.map(_.dtrminize)
      if ((sprg.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) this
      else Labeled3(label, proc, sact, substlist, sprg)
      case ReturnProg(retlabel, retexpr) => 
        val sexp = retexpr.map(_.dtrminize)
        if(retexpr.orNull eq sexp.orNull) this
        else ReturnProg(retlabel,sexp)
      case ReturnAsg(optXov, body) => 
              val sbody = body.dtrminize
              if(sbody eq body) this
              else ReturnAsg(optXov, sbody)
      // Each assignment of the parallel assignment is determinized on its own through
      // Assign.dtrminize.
      case Parasg1(assignlist1) => val sassignlist = Primitive.smapcar((assign:Assign) => assign.dtrminize , assignlist1)
                                   if (assignlist1 eq sassignlist) this
                                   else Parasg1(sassignlist)  
      case p @ BinaryProg(prog1,prog2) => val sprg1 = prog1.dtrminize
                                          val sprg2 = prog2.dtrminize
                                          p.BinaryProg(sprg1,sprg2)
    } 

}
