/*
 * Rewrites programs, and the formulas that contain programs, so that each plain procedure call
 * Call(pname, apl) becomes a Bcall that records a given expression cx, with calls inside the
 * arguments bound too. bound_calls_of_prog checks its arguments and then calls bound_pexpr.
 * bound_pexpr hands expressions to bound_expr and programs to bound_prog, and these two recurse
 * into each other and into the helpers for exception specifications, argument lists, assignments
 * and declarations. Most cases return the original node when every child comes back as the same
 * object, so unchanged subtrees are shared. Meeting a Bcall fails, so a program can be bound only
 * once.
 */
package kiv.expr

import kiv.util.{Basicfuns, Brancherror, Primitive, Typeerror}
import kiv.signature.GlobalSig.nat_type
import kiv.prog._

trait BoundPExpr {
  this: PExpr =>

  /**
   * A PAp binds its function and its arguments as one list, so a PAp with no call inside comes
   * back as the very same object.
   */
  def bound_pexpr(cx: Expr): PExpr =
    this match {
      case PAp(pfct, ptermlist) =>
        {
          val apxprs = pfct::ptermlist
          val srepllist1 = Primitive.smapcar[PExpr](term => term.bound_pexpr(cx))(apxprs)
          // If srepllist1 is the same list object as apxprs, nothing changed; otherwise the head
          // of the new list becomes the function and the tail becomes the arguments.
          if (apxprs eq srepllist1) this else PAp(srepllist1.head, srepllist1.tail)
        }
      case e:Expr => e.bound_expr(cx)
      case p:Prog => p.bound_prog(cx)
    }

  def bound_calls_of_prog(cx: Expr): PExpr =

    // Precondition: cx must be a term of type nat_type and share no variable with asgvars,
    // otherwise a Typeerror is thrown before any rewriting; for example, a cx mentioning x is
    // refused when x is in asgvars.
    if (cx.termp && (cx.typ eq nat_type) && Primitive.disjoint_eq(cx.vars, asgvars)) {
      // The traversal is passed to Basicfuns.orl together with an alternative that throws a
      // Typeerror naming this method.
      Basicfuns.orl(bound_pexpr(cx), throw Typeerror(List("failure while calling bound-calls-of-prog")))
    }
    else throw Typeerror(List("bound-calls-of-prog called with illegal args"))
}

trait BoundExceptionSpecification {
  this: ExceptionSpecification =>

  /**
   * Only the formula is bound and the operation is kept; the original specification is returned
   * when the formula comes back unchanged.
   */
  def bound(cx: Expr): ExceptionSpecification =
    this match {
      case oes @ OpExceptionSpecification(op, fma) => {
        val res = fma.bound_expr(cx)
        if (res eq fma) oes
        else OpExceptionSpecification(op, res)
      }
      case des @ DefaultExceptionSpecification(fma) => {
        val res = fma.bound_expr(cx)
        if (res eq fma) des
        else DefaultExceptionSpecification(res)
      }
    }

}

trait BoundExpr {
  this: Expr =>

  /**
   * Among the shown cases, programs sit only inside WPFma and RGFma; every other case either
   * returns a leaf or recurses into subformulas.
   */
  def bound_expr(cx: Expr): Expr =
    this match {
      // Base: a simple function symbol...
      case InstOp(_, _) => this
      // ...or a simple variable.
      case Xov(_, _, _) => this
      // We have an application.
      case Ap(_, _) => {
        val apxprs = apexprs
        val srepllist1 = Primitive.smapcar[Expr](term => term.bound_expr(cx))(apxprs)
        if (apxprs eq srepllist1) this else Ap(srepllist1.head, srepllist1.tail)
      }
      // We have a binder.
      case it: Binder => {
        // Only the body is bound; it.vl passes through untouched, and a new binder is built even
        // when the body is unchanged.
        val sbody = it.body.bound_expr(cx)
        return(it.Binder(it.vl, sbody))
      }
      // Weakest-precondition formulas.
      case wpf: WPFma => {
        // The program, the postcondition and each exception specification are bound, and the
        // result is always rebuilt through wpf.WPFma.
        val rprg = prog.bound_pexpr(cx)
        val rfma = fma.bound_expr(cx)
        val rex = Primitive.smapcar[ExceptionSpecification](exc => exc.bound(cx))(exceptions)
        wpf.WPFma(rprg, rfma, rex)
      }
      // Rely-guarantee formulas.
      case rgf:RGFma => {
        val rrel = rgf.rely.bound_expr(cx)
        val rgua = rgf.guar.bound_expr(cx)
        val rprog = rgf.prog.bound_pexpr(cx)
        val rinv = rgf.inv.bound_expr(cx)
        // optrun is optional: None stays None, and a present formula is bound.
        val roptrun = rgf.optrun.map(_.bound_expr(cx))
        val rfma = rgf.fma.bound_expr(cx)
        val rex = Primitive.smapcar[ExceptionSpecification](exc => exc.bound(cx))(rgf.exceptions)
        rgf.RGFma(rgf.vl, rrel, rgua, rinv, roptrun, rprog, rfma, rex)
      }
      // Temporal formulas.
      case Laststep => this
      case LastExc(_) => this
      case Prime(_) => this
      case Dprime(_) => this
      case tuf:UnaryTLFma => {
        val rfma = tuf.fma.bound_expr(cx)
        tuf.UnaryTLFma(rfma)
      }
      case tbf:BinaryTLFma => {
        val rfma1 = tbf.fma1.bound_expr(cx)
        val rfma2 = tbf.fma2.bound_expr(cx)
        tbf.BinaryTLFma(rfma1, rfma2)
      }
      case Numexpr(_) => this
      case Blocked => this
      // These two node kinds are not expected during binding and raise Brancherror.
      case Varprogexpr(_, _) => throw new Brancherror
      case OldXov(_) => throw new Brancherror
    }

}
trait BoundProg {
  this: Prog =>

  /**
   * Only Call is actually rewritten; every other case recurses into subprograms, conditions and
   * embedded expressions.
   */
  def bound_prog(cx: Expr): Prog =
    this match {
      case pa @ Parasg1(_) => {
        val sasglist1 = Primitive.smapcar[Assign](asg1 => asg1.bound_assign(cx))(pa.assignlist1)
        if (pa.assignlist1 eq sasglist1) this else Parasg1(sasglist1)
      }
      // Binary programs.
      case bp:BinaryProg => {
        val rprog1 = bp.prog1.bound_pexpr(cx)
        val rprog2 = bp.prog2.bound_pexpr(cx)
        bp.BinaryProg(rprog1, rprog2)
      }
      // The conditional.
      case ai: AnyIf => {
        val sbxp = ai.bxp.bound_pexpr(cx)
        val sprog1 = ai.prog1.bound_pexpr(cx)
        val soptprog2 = ai.optprog2.map(_.bound_pexpr(cx))
        ai.AnyIf(sbxp, sprog1, soptprog2)
      }
      case Throw0(_, _) => this
      case TryCatch(prog,handlers) => {
        val rprog = prog.bound_pexpr(cx)
        val shandlers = Primitive.smapcar[ExceptionHandler]({
          case oh @ OpHandler(op,handlerprog) => {
            val sprog3 = handlerprog.bound_pexpr(cx)
            if (sprog3 eq handlerprog) oh
            else OpHandler(op,sprog3)
          }
          case dh @ DefaultHandler(handlerprog) => {
            val sprog3 = handlerprog.bound_pexpr(cx)
            if (sprog3 eq handlerprog) dh
            else DefaultHandler(sprog3)
          }
        })(handlers)
        // this is kept only if both the body and the handler list are the same objects; a change
        // in either builds a new TryCatch.
        if ((handlers eq shandlers) && (prog eq rprog)) this
        else TryCatch(rprog, shandlers)
      }
      case MatchProg(matchvar, matchcases) => {
        val smatchcases = Primitive.smapcar[MatchCase]({
          case oe @ MatchCase(matchpat, prg) => {
            val sprg = prg.bound_pexpr(cx)
            if (prg eq sprg) oe
            else MatchCase(oe.matchPat, sprg)
          }
        })(matchcases)
        // Only case bodies are bound; matchvar and the patterns are reused as they are.
        if (matchcases eq smatchcases) this else MatchProg(matchvar, smatchcases)
      }
      // The while loop.
      case aw:AnyWhile => {
        val sbxp = aw.bxp.bound_pexpr(cx)
        val sprog = aw.prog.bound_pexpr(cx)
        aw.AnyWhile(sbxp, sprog)
      }
      case Loop(prog, cxp) => {
        val sprog = prog.bound_pexpr(cx)
        // The loop expression cxp is bound as well as the body, and both must be unchanged for
        // this to be kept.
        val sctr = cxp.bound_expr(cx)
        if ((cxp eq sctr) && (prog eq sprog)) this else Loop(sprog, sctr)
      }
      // Procedure calls.
      case Call(pname, apl) => {
        // The arguments are bound first, so calls nested in value parameters also receive cx, and
        // then the call itself becomes a Bcall that stores cx.
        Bcall(pname, apl.bound_apl(cx), cx)
      }
      // The result of Basicfuns.fail() is thrown, so the whole traversal aborts rather than
      // nesting one bound call in another.
      case Bcall(name, apl, boundcx) => {
        // Calls may not be bound twice.
        throw Basicfuns.fail()
      }
      // Variable declaration.
      case let: AnyLet => {
        // Each declaration's initializer is bound before the body, and the let is always rebuilt.
        val svdl = Primitive.smapcar[Vdecl]({
          vd => vd.bound_vdecl(cx)
        })(let.vdl)
        val sprog = let.prog.bound_pexpr(cx)
        return(let.AnyLet(svdl,sprog))
      }
      case Skip => this
      case Abort => this
      // Now we have programs with temporal operators.
      case ac: AnyChoose => {
        val ssimplebxp = simplebxp.bound_expr(cx)
        val sprog = prog.bound_pexpr(cx)
        val sprog2 = prog2.bound_pexpr(cx)
        ac.AnyChoose(choosevl, ssimplebxp, sprog, sprog2)
      }
      case Forall(forallvl,bxp,prog,orgf) => {
        val sbxp = bxp.bound_expr(cx)
        val sprog = prog.bound_pexpr(cx)
        if ((bxp eq sbxp) && (prog eq sprog)) this
        else Forall(forallvl,sbxp, sprog,orgf)
      }
      case Pblocked => this
      case Pstar(prog) => {
        val rprog = prog.bound_pexpr(cx)
        if (prog eq rprog) this else Pstar(rprog)
      }
      case When(prog) => {
        val rprog = prog.bound_pexpr(cx)
        if(prog eq rprog) this else When(rprog)
      }
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) => {
        val slb1 = lbl1.bound_expr(cx)
        val sprog1 = prog1.bound_pexpr(cx)
        val slb2 = lbl2.bound_expr(cx)
        val sprog2 = prog2.bound_pexpr(cx)
        if ((lbl1 eq slb1) && (prog1 eq sprog1) && (lbl2 eq slb2) && (prog2 eq sprog2))
          this
        else
          IntPar(slb1,sprog1, slb2,sprog2, fair, precedence)
      }
      case Await(bxp) => {
        val sbxp = bxp.bound_expr(cx)
        if (bxp eq sbxp) this else Await(sbxp)
      }
      // Now atomicity.
      case Atomic(movertype,bxp,prog) => {
        val sbxp = bxp.bound_expr(cx)
        val sprog = prog.bound_pexpr(cx)
        if ((prog eq sprog) && (bxp eq sbxp)) this
        else Atomic(movertype,sbxp, sprog)
      }
      case Exprprog(_) => this
      case Precall(_,_) => throw Typeerror(List("bound-precall"))   // don't call on pgs with precall
      case Annotated(label,optaction,annotation,optprog) => {
        val sprog   = optprog.map(_.bound_pexpr(cx))
        val sact    = optaction.map(_.bound_expr(cx))
        // Option.map always builds a new Some, so the contents are compared through orNull: None
        // on both sides gives null eq null, which is true, and Some(p) mapped to Some(p) compares
        // p with p; an Annotated with no calls therefore stays the same object.
        if((sprog.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) this
        else Annotated(label, sact, annotation, sprog)
      }
      case Labeled3(label,proc,optaction,substlist,optprog) => {
        val sprog   = optprog.map(_.bound_pexpr(cx))
        val sact    = optaction.map(_.bound_expr(cx))
        // Uses the same orNull comparison as Annotated; label, proc and substlist are reused
        // unbound.
        if((sact.orNull eq optaction.orNull) && (sprog.orNull eq optprog.orNull)) this
        else Labeled3(label, proc, sact,substlist,sprog)
      }
      case ReturnProg(retlabel, retexpr) => {
        // retexpr is bound as a general PExpr, so it may hold either an expression or a program.
        val sexp = retexpr.map(_.bound_pexpr(cx))
        if(retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel, sexp)
      }
      case ReturnAsg(optxov, body) => {
        val sbody   = body.bound_pexpr(cx)
        if(body eq sbody) this else ReturnAsg(optxov, sbody)
      }
    }
}

trait BoundApl {
  this: Apl =>

  def bound_apl(cx: Expr): Apl = {
    val svalp = Primitive.smapcar[PExpr](x => x.bound_pexpr(cx))(avalueparams)
    val svarp = Primitive.smapcar[Expr](x => x.bound_expr(cx))(avarparams)
    // Value parameters may be programs or expressions and go through bound_pexpr, while var
    // parameters are plain expressions; aoutparams are copied into the new Apl without binding.
    if ((avalueparams eq svalp) && (avarparams eq svarp)) this else Apl(svalp, svarp, aoutparams)
  }

}

trait BoundAssign {
  this: Assign =>

  def bound_assign(cx:Expr): Assign = {
    this match {
      case Asg(v, term)     => {
        val sterm = term.bound_pexpr(cx)
        if (term eq sterm) this
        else Asg(v, sterm)
      }
      // An Rasg is returned as is, without its parts being examined.
      case r:Rasg           => r
      case c@Casg(v, term)  => {
        // A Casg's term is an Expr, so it uses bound_expr, whereas Asg uses bound_pexpr.
        val sterm = term.bound_expr(cx)
        if (term eq sterm) c
        else Casg(v, sterm)
      }
    }
  }
}

trait BoundVdecl {
  this: Vdecl =>

  def bound_vdecl(cx:Expr): Vdecl = {
    this match {
      case v@Vardecl(vari,term)   => {
        val sterm = term.bound_pexpr(cx)
        if (term eq sterm) v
        else Vardecl(vari,sterm)
      }
      // An Rvardecl has no initializer to bind and is returned as is.
      case rv@Rvardecl(vari)      => rv
    }
  }
}
