/*
 * Walks an expression tree and applies the rewrite to each program embedded in it: inside
 * weakest-precondition and rely-guarantee formulas, binders, temporal operators and program
 * expressions. Variables, operators, numbers, primes and last-step markers are returned as they
 * are.
 */
package kiv.prog                    //Calls-to-choose

import kiv.expr._
import kiv.util.{Brancherror, Primitive}

trait CallstoChooseExpr {
  this: Expr =>

  def calls_to_choose(ps: List[(Proc, Xov)]): Expr = this match {
    case _:InstOp | _:Xov => this
    case _:Ap => {
      val apxprs = apexprs
      // Function and arguments are rewritten as one list. If the result is the same list
      // reference, the application is kept; otherwise head becomes the function and tail the
      // arguments.
      val srepllist1 = Primitive.smapcar((term:Expr)=>term.calls_to_choose(ps), apxprs)
      if(apxprs eq srepllist1) this else Ap(srepllist1.head,srepllist1.tail)
    }
    case b:Binder  => { val sbody = b.body.calls_to_choose(ps);
    	b.Binder(b.vl,sbody) }
    case o: WPFma => {
      val rprog = o.prog.calls_to_choose(ps)
      val rfma = o.fma.calls_to_choose(ps)
      // Program, postcondition and each exception specification are rewritten separately, then the
      // node's own constructor rebuilds it.
      val rex = Primitive.smapcar((exc: ExceptionSpecification) => exc.calls_to_choose(ps), o.exceptions)
      o.WPFma(rprog, rfma, rex)
  }
    case o: RGFma => {
      val rrel = o.rely.calls_to_choose(ps)
      val rgua = o.guar.calls_to_choose(ps)
      val rinv = o.inv.calls_to_choose(ps)
      // The optional run formula is rewritten only when present; rely, guarantee and invariant are
      // rewritten like the program.
      val roptrun = o.optrun map (_.calls_to_choose(ps))
      val rprog = o.prog.calls_to_choose(ps)
      val rfma = o.fma.calls_to_choose(ps)
      val rex = Primitive.smapcar((exc: ExceptionSpecification) => exc.calls_to_choose(ps), o.exceptions)
      o.RGFma(vl, rrel, rgua, rinv, roptrun, rprog, rfma, rex)
    }
    case Laststep | LastExc(_) => this
    case Prime(_) | Dprime(_) => this
    case o: UnaryTLFma => {
      val rfma = o.fma.calls_to_choose(ps)
      o.UnaryTLFma(rfma)
    }
    case o: BinaryTLFma => {
      val rfma1 = o.fma1.calls_to_choose(ps)
      val rfma2 = o.fma2.calls_to_choose(ps)
      o.BinaryTLFma(rfma1, rfma2)
    }
    case Numexpr(_) => this
    case Blocked => this
    case Varprogexpr(vl, prog) => { val rprog = prog.calls_to_choose(ps)
                                    if (prog eq rprog) this else Varprogexpr(vl, rprog) }
    // OldXov has no rewrite and stops the walk with a branch error.
    case _: OldXov => throw new Brancherror()
  }
}
