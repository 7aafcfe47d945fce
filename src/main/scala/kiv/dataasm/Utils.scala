/*
 * Provides two syntactic checks over program trees: isSinglestep decides whether a program counts
 * as one step, and readsExpr decides whether a given expression appears directly in a read
 * position. Both functions pattern-match on the program constructor and recurse into subprograms.
 * They share no state. readsExpr compares whole expressions with == and throws a Usererror for
 * constructs it does not handle.
 */
package kiv.dataasm

import kiv.expr.{Expr, Lambda, PExpr}
import kiv.prog._
import kiv.util.Usererror
import kiv.printer.Prettyprint

import scala.annotation.tailrec

object Utils {

  /**
   * Accepts Skip, any Atomic, parallel assignments whose every item is rasgp, casgp or has an
   * exprp term, and let, if or choose forms whose subprograms are all single-step; every other
   * form gives false.
   */
  def isSinglestep(prog: PExpr):Boolean = prog match {
    case Skip | _:Atomic => true
    case Parasg1(als) => als.forall(als => als.rasgp || als.casgp || als.term.exprp)
    case Itllet(decls, p) => isSinglestep(p)
    // Both branches must be single-step; the condition bxp itself is never inspected.
    case Itlif(bxp, p1, p2) => if (isSinglestep(p1)) isSinglestep(p2) else false
    case Itlchoose(_, _, p1, p2) => if (isSinglestep(p1)) isSinglestep(p2) else false
    case _ => false
  }

  /**
   * Returns true once expr equals some read position: an assignment or declaration term, a call
   * parameter, a test, or a choose or atomic expression. Rasg and Rvardecl items never match. Only
   * whole-expression equality counts, so expr nested inside a larger term gives false.
   */
  def readsExpr(prog:PExpr, expr:Expr):Boolean = prog match {
    case Comp(p1, p2) => if (readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case Skip|Abort => false
    case Parasg1(assigns) => assigns.exists {
      case Rasg(_) => false
      case Casg(_, chooseterm) => chooseterm match {
        // a lambda choose term is also read through its body
        case Lambda(_, lambdaexpr) if expr == lambdaexpr => true
        case f => if(f==expr) true else false
      }
      case Asg(_, term) => if (term==expr) true else false
    }
    // Var parameters count as reads alongside value parameters.
    case Call(_, assparams) => (assparams.avalueparams:::assparams.avarparams).contains(expr)
    case Atomic(_, simpexpr, p) =>   if (simpexpr == expr) true else readsExpr(p, expr)
    case Annotated(_, _, _, Some(p)) => readsExpr(p, expr)
    case Annotated(_, _, _, None) => false
    case Labeled3(_, _, _, _, Some(p)) => readsExpr(p, expr)
    case Labeled3(_, _, _, _, None) => false
    case Let(vardecls, p) => if (vardecls.exists {
                                   case Rvardecl(_) => false
                                   case Vardecl(_, term) => if (term == expr) true else false
                                 }) true else readsExpr(p, expr)
    case Itllet(vardecls, p) => if (vardecls.exists {
                                      case Rvardecl(_) => false
                                      case Vardecl(_, term) => if (term == expr) true else false
                                    }) true else readsExpr(p, expr)
    case If(bxp, p1, p2) => if (bxp == expr) true else if (readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case Itlif(bxp, p1, p2) => if (bxp == expr) true else if (readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case Choose(_, simpexpr, p1, p2) => if (simpexpr == expr) true else if(readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case Itlchoose(_, simpexpr, p1, p2) => if (simpexpr == expr) true else
                                if (readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case Por(p1, p2) => if (readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case Itlpor(p1, p2) => if (readsExpr(p1, expr)) true else readsExpr(p2, expr)
    case While(bxp, p) => if (bxp == expr) true else readsExpr(p, expr)
    case Itlwhile(bxp, p) => if (bxp == expr) true else readsExpr(p, expr)
    // These constructs are rejected with a Usererror rather than answered with false.
    case Exprprog(_) | When(_) | Forall(_,_,_,_) | Pblocked | Bcall(_,_,_) | Precall(_,_)
         | ReturnProg(_,_) | Throw0(_,_) | TryCatch(_,_) | Loop(_,_) =>
      throw Usererror(List(Prettyprint.xformat("Invalid program ~A in dataasm.Utils.readsExpr.", prog)))
    case Pstar(_) | Rpar(_,_) | Apar(_,_) | Spar(_,_) | Await(_)
         | IntPar(_,_,_,_,_,_) =>
      throw Usererror(List(Prettyprint.xformat("Invalid program ~A in getAffectedStatements.", prog)))
  }

}
