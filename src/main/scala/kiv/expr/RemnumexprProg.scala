/*
 * Walks a program term and removes numexpr wrappers from each expression, assignment, parameter
 * list, declaration and nested program it holds. Each case rewrites its parts through their own
 * remnumexpr methods. Most case-class forms return this when all rewritten parts are the same
 * objects as before. The abstract forms BinaryProg, AnyIf, AnyWhile, UnaryProg, AnyLet and
 * AnyChoose always rebuild through the instance's own constructor method. Precall has no rewrite
 * and raises a Typeerror.
 */
package kiv.expr

import kiv.prog.{ReturnAsg, TryCatch, MatchProg, MatchCase, ReturnProg}
import kiv.prog.{Atomic, AnyIf, ExceptionHandler}

import kiv.util.Primitive._
import kiv.util.Typeerror
import kiv.prog.Forall
import kiv.prog.{Annotated, Labeled3, IntPar}
import kiv.prog.{Await, Call, Assign, UnaryProg, Loop, Parasg1, BinaryProg, Throw0, Skip, Abort}
import kiv.prog.{AnyWhile, Bcall, AnyLet, AnyChoose}
import kiv.prog.{Precall, Pblocked, Exprprog, Prog, Vdecl}

trait RemnumexprProg {this: Prog =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Prog =
    this match {
      case Parasg1(assignlist1) => 
        { val sassignlist = smapcar(({(x : Assign) => x.remnumexpr}), assignlist1)
          // The identity test holds only when smapcar hands back the original list object, meaning
          // no assignment changed.
          if(assignlist1 eq sassignlist) this
          else Parasg1(sassignlist) }

      case b : BinaryProg =>
        { val sprog1 = b.prog1.remnumexpr
          val sprog2 = b.prog2.remnumexpr
          b.BinaryProg(sprog1,sprog2)
        }

      case a: AnyIf => {
        val sbxp = a.bxp.remnumexpr
        val sprog1 = a.prog1.remnumexpr
        // An absent else branch stays None.
        val soptprog2 = a.optprog2.map(_.remnumexpr)
        a.AnyIf(sbxp, sprog1, soptprog2)
      }

      case TryCatch(prog, handlers) => {
        val sprog = prog.remnumexpr
        val shandlers = smapcar({(x: ExceptionHandler) => x.remnumexpr}, handlers)
        // Each handler's remnumexpr always builds a new object, so the handler lists are compared
        // with == rather than eq.
        if((sprog eq prog) && handlers == shandlers) this
          else TryCatch(sprog, shandlers)
      }

      case MatchProg(matchVar, matchCases) => {
        val smatchCases = smapcar({(x: MatchCase) => x.remnumexpr}, matchCases)
        
        if (matchCases eq smatchCases) this
        else MatchProg(matchVar, smatchCases)
      }

      // A throw is returned as it is, with nothing rewritten.
      case Throw0(_, _) => this
        
      case w: AnyWhile => {
        val sbxp = w.bxp.remnumexpr
        val sprog = w.prog.remnumexpr
        w.AnyWhile(sbxp, sprog)
      }

      case u: UnaryProg => 
        { val sprog = u.prog.remnumexpr
          u.UnaryProg(sprog)
        }

      // Both the body and cxp are rewritten, and this is kept only if neither of them changed.
      case Loop(prog,cxp) => 
        { val sprog = prog.remnumexpr
          val scxp = cxp.remnumexpr
          if((prog eq sprog) && (cxp eq scxp)) this 
          else Loop(sprog,scxp)
        }
        
      case Call(proc,apl) =>
        { val sapl = apl.remnumexpr
          if(apl eq sapl) this
          else Call(proc,sapl)
        }

      // The actual parameters and cxp are rewritten, while the procedure name passes through.
      case Bcall(proc,apl,cxp) => 
        { val sapl = apl.remnumexpr
          val scxp = cxp.remnumexpr
          if((apl eq sapl) && (cxp eq scxp)) this
          else Bcall(proc,sapl,scxp)
        }

      case l: AnyLet =>
        { val svdl = smapcar(({(x : Vdecl) => x.remnumexpr}), l.vdl)
          val sprog = l.prog.remnumexpr
          l.AnyLet(svdl, sprog)
        }

      case Skip => this
      case Abort => this
        
      case c: AnyChoose => 
        { val sbxp = c.simplebxp.remnumexpr
          val sprog = c.prog.remnumexpr
          val sprog2 = c.prog2.remnumexpr
          // The bound variable list choosevl is kept, and only the guard and both branches are
          // rewritten.
          c.AnyChoose(c.choosevl,sbxp,sprog,sprog2)
        }

      case Forall(forallvl,bxp,prog,orgf) => 
        { val sbxp = bxp.remnumexpr
          val sprog = prog.remnumexpr
          if((bxp eq sbxp) && (prog eq sprog)) this
          else Forall(forallvl, sbxp, sprog, orgf)
        }

      case Pblocked => this

      // Both labels and both branches are rewritten, while fair and precedence pass through
      // unchanged.
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        { val slbl1 = lbl1.remnumexpr
          val sprog1 = prog1.remnumexpr
          val slbl2 = lbl2.remnumexpr
          val sprog2 = prog2.remnumexpr
          if((lbl1 eq slbl1) && (prog1 eq sprog1) && (lbl2 eq slbl2) && (prog2 eq sprog2)) this
          else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)
        }
        
      case Await(bxp) =>
        { val sbxp = bxp.remnumexpr
          if(bxp eq sbxp) this
          else Await(sbxp)
        }

      case Atomic(movertype,bxp,prog) => 
        {
          val sbxp = bxp.remnumexpr
          val sprog = prog.remnumexpr
          if((prog eq sprog) && (bxp eq sbxp)) this
          else Atomic(movertype,sbxp,sprog)
        }

      case Exprprog(fma) =>
        { val rfma = fma.remnumexpr
          if(fma eq rfma) this
          else Exprprog(rfma)
        }

      // A call still in Precall form has no rewrite defined here, so the walk stops with a
      // Typeerror.
      case Precall(_, _) => 
        throw Typeerror("remnumexpr-preprocdeclc undefined"::Nil)

      case Annotated(optlabel,optaction,assertions,optprog) =>
        { val sact = optaction.map(_.remnumexpr)
          val sprg = optprog.map(_.remnumexpr)
          // orNull turns None into null, so two Nones compare eq while Some values compare their
          // contents. For example, with no action and no program both sides are null, so this is
          // kept.
          if((sprg.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) this
          else Annotated(optlabel, sact, assertions, sprg)
        }

      case Labeled3(label,proc,optaction,substlist,optprog) =>
        { val sact = optaction.map(_.remnumexpr)
          val sprg = optprog.map(_.remnumexpr)
          // This uses the same Option identity test as Annotated, and the label, proc and
          // substlist are kept.
          if((sprg.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) this
          else Labeled3(label,proc, sact, substlist, sprg)
        }

      case ReturnProg(retlabel,retexpr) =>
        { val sexp = retexpr.map(_.remnumexpr)
          // A return without an expression maps None to None, whose orNull values are both null,
          // so this is kept.
          if(retexpr.orNull eq sexp.orNull) this
          else ReturnProg(retlabel, sexp)
        }
        
      case ReturnAsg(optXov, body) =>
        { val sbody = body.remnumexpr
          if (sbody eq body) this
          else ReturnAsg(optXov, sbody)
        }
    }

  /* -----------------------------------End------------------------------------------------------*/
}
