/*
 * Walks expression trees for old-state variables (OldXov) in two ways. oldvrs threads an
 * accumulator list through the subformulas and hands the variable of each OldXov it meets to
 * adjoin_eq. replold rebuilds the tree with each OldXov swapped for the expression at the matching
 * position of a replacement list. Neither walk visits the program parts of boxes, diamonds or
 * rely-guarantee formulas. replold returns the original node whenever no child changed, so
 * unchanged subtrees are shared rather than rebuilt. The companion object holds the exception-list
 * fold that OldvarsAssertion also uses.
 */
package kiv.expr

import kiv.util.Destrfuns._
import kiv.util.Primitive._
import kiv.util.Basicfuns._
import OldvarsExpr._

//todo : Laststep, LastExc: really no vars?
trait OldvarsExpr {
  self:Expr =>

  /**
   * Each case either returns the accumulator untouched or passes it through the children in a
   * fixed order, so the order of the resulting list follows the traversal order.
   */
  def oldvrs (vars : List[Xov]) : List[Xov] = this match {
    case _: InstOp => vars
    // Only this case contributes variables; plain Xov and InstOp leave the accumulator alone.
    case ox: OldXov => adjoin_eq(ox.vari, vars)
    case _: Xov => vars
    case a: Ap =>
	      	val exprli = a.apexprs
	        // apexprs covers the function part as well as the arguments, as replold's rebuild from
	        // its head and tail shows.
	        adjoinmap((_: Expr).oldvrs(_: List[Xov]), exprli, vars)
    case alx : All => alx.fma.oldvrs(vars)
    case ex: Ex => ex.fma.oldvrs(vars)
    case ex: Lambda => ex.lambdaexpr.oldvrs(vars)
    case  b @ Boxe(prog, fma, exceptions) =>
      val rfm = fma.oldvrs(vars)
      exceptionsOldvrs(rfm, exceptions)
    case d @ Diae(prog, fma, exceptions) =>
      val rfm = fma.oldvrs(vars)
      exceptionsOldvrs(rfm, exceptions)
    case s @ Sdiae(sprog, fma, exceptions) =>
      val rfm = fma.oldvrs(vars)
      exceptionsOldvrs(rfm, exceptions)
    // Accumulator order is rely, guarantee, invariant, postcondition, then exception formulas; v
    // and prog are skipped.
    case r @ Rgbox0(v, rely, guar, inv, prog, fma, exceptions) =>
      val v1 = rely.oldvrs(vars)
      val v2 = guar.oldvrs(v1)
      val v3 = inv.oldvrs(v2)
      val v4 = fma.oldvrs(v3)
      exceptionsOldvrs(v4, exceptions)
    case r @ Rgdia0(v, rely, guar, inv, run, prog, fma, exceptions) =>
      val v1 = rely.oldvrs(vars)
      val v2 = guar.oldvrs(v1)
      val v3 = inv.oldvrs(v2)
      val v4 = run.oldvrs(v3)
      val v5 = fma.oldvrs(v4)
      exceptionsOldvrs(v5, exceptions)
    case Laststep => vars
    case v:LastExc => vars
      //ctl* operators
    case tx: Prime => tx.vari.oldvrs(vars)
    case tx: Dprime => tx.vari.oldvrs(vars)
    case tx: Alw => tx.fma.oldvrs(vars)
    case tx: Star => tx.fma.oldvrs(vars)
    case tx: Ev => tx.fma.oldvrs(vars)
    case tx: Until => tx.fma2.oldvrs(tx.fma1.oldvrs(vars))
    // Unless and Sustains visit fma2 before fma1, unlike Until and Tlprefix, which changes the
    // order of variables in the result.
    case tx: Unless => tx.fma1.oldvrs(tx.fma2.oldvrs(vars))
    case tx: Sustains => tx.fma1.oldvrs(tx.fma2.oldvrs(vars))
    case tx: Snx => tx.fma.oldvrs(vars)
    case tx: Wnx => tx.fma.oldvrs(vars)
    case tx: Tlprefix => tx.fma2.oldvrs(tx.fma1.oldvrs(vars))
    case tx: Pall => tx.fma.oldvrs(vars)
    case tx: Pex => tx.fma.oldvrs(vars)
    case tx: Numexpr => tx.numexpr.oldvrs(vars)
    case Blocked => vars
    case v : Varprogexpr => vars
  }

  /**
   * Each OldXov is replaced by the newlist entry at its variable's position in oldlist, so the two
   * lists must be aligned. Every other case builds a new node only when some child comes back as a
   * different object, checked with eq. Otherwise it returns the node itself.
   */
  def replold(oldlist : List[Xov], newlist : List[Expr]) : Expr = this match  {
    case a : InstOp => a
    // The position from posfail is lowered by one before indexing newlist: a position of 3 selects
    // newlist(2).
    case a : OldXov => orl(newlist(posfail(a.vari, oldlist) - 1), a)
    case a : Xov => a
    case e : Ap =>
	val exprli = e.apexprs
	val rexprli = smapcar((term : Expr) => term.replold(oldlist, newlist), exprli)
      	// If the list is the same object, the original Ap is kept. Otherwise a new Ap is built
      	// with the head as the function part and the tail as its arguments.
      	if(exprli eq rexprli) e
      	else Ap(rexprli.head, rexprli.tail)
    case a @ All(vl, fma) =>
        val rfm = fma.replold(oldlist, newlist)
        if(fma eq rfm) a
        else All(vl, rfm)
    case e @ Ex(vl, fma) =>
        val rfm = fma.replold(oldlist, newlist)
        if(fma eq rfm) e
        else Ex(vl, rfm)
    case l @ Lambda (vl, lambdaexpr) =>
        val rlam = lambdaexpr.replold (oldlist, newlist)
        if (rlam eq lambdaexpr) l else Lambda (vl, rlam)
    case b @ Boxe(prog, fma, exceptions) =>
        val rfm = fma.replold(oldlist, newlist)
        val rex = exceptionsReplold(exceptions, oldlist, newlist)
        // Exceptions are compared with == rather than eq because exceptionsReplold builds its list
        // with map, so reference equality would not detect an unchanged list.
        if((fma eq rfm) && rex == exceptions) b
        else Boxe(prog, rfm, rex)
    case d @ Diae(prog, fma, exceptions) =>
        val rfm = fma.replold(oldlist, newlist)
        val rex = exceptionsReplold(exceptions, oldlist, newlist)
        if((fma eq rfm) && rex == exceptions) d
        else Diae(prog, rfm, rex)
    case s @ Sdiae(sprog, fma, exceptions) =>
        val rfm = fma.replold(oldlist, newlist)
        val rex = exceptionsReplold(exceptions, oldlist, newlist)
        if((fma eq rfm) && rex == exceptions) s
        else Sdiae(sprog, rfm, rex)
    case r @ Rgbox0(v, rely, guar, inv, prog, fma, exceptions) =>
        val rfm = fma.replold(oldlist, newlist)
        val rinv = inv.replold (oldlist, newlist)
        val rr = rely.replold(oldlist, newlist)
        val rg = guar.replold(oldlist, newlist)
        val rex = exceptionsReplold(exceptions, oldlist, newlist)
        if ((fma eq rfm) && (rinv eq inv) && (rr eq rely) && (rg eq guar) && rex == exceptions) r
        else Rgbox0(v, rr, rg, rinv, prog, rfm, rex)
    case r @ Rgdia0(v, rely, guar, inv, run, prog, fma, exceptions) =>
        val rfm = fma.replold(oldlist, newlist)
        val rrun = run.replold (oldlist, newlist)
        val rinv = inv.replold (oldlist, newlist)
        val rr = rely.replold(oldlist, newlist)
        val rg = guar.replold(oldlist, newlist)
        val rex = exceptionsReplold(exceptions, oldlist, newlist)
        if ((fma eq rfm) && (rrun eq run) && (rinv eq inv) && (rr eq rely) && (rg eq guar) && rex == exceptions) r
        else Rgdia0(v, rr, rg, rinv, rrun, prog, rfm, rex)
    // These leaf-like cases are returned as they are, without descending.
    case e@Laststep => e
    case v:LastExc => v
    case tx: Prime => tx
    case tx: Dprime => tx
    case tx @ Alw(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Alw(rfm)
    case tx @ Star(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Star(rfm)
    case tx @ Ev(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Ev(rfm)
    case tx @ Until(fma1, fma2) =>
          val rfm1 = fma1.replold(oldlist, newlist)
          val rfm2 = fma2.replold(oldlist, newlist)
          if((fma1 eq rfm1) && (fma2 eq rfm2)) tx
          else Until(rfm1, rfm2)
    case tx @ Unless(fma1, fma2) =>
          val rfm1 = fma1.replold(oldlist, newlist)
          val rfm2 = fma2.replold(oldlist, newlist)
          if((fma1 eq rfm1) && (fma2 eq rfm2)) tx
          else Unless(rfm1, rfm2)
    case tx @ Sustains(fma1, fma2) =>
          val rfm1 = fma1.replold(oldlist, newlist)
          val rfm2 = fma2.replold(oldlist, newlist)
          if((fma1 eq rfm1) && (fma2 eq rfm2)) tx
          else Sustains(rfm1, rfm2)
    case tx @ Snx(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Snx(rfm)
    case tx @ Wnx(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Wnx(rfm)
    case tx @ Tlprefix(fma1, fma2) =>
          val rfm1 = fma1.replold(oldlist, newlist)
          val rfm2 = fma2.replold(oldlist, newlist)
          if((fma1 eq rfm1) && (fma2 eq rfm2)) tx
          else Tlprefix(rfm1, rfm2)
    case tx @ Pall(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Pall(rfm)
    case tx @ Pex(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Pex(rfm)
    case tx @ Numexpr(fma) =>
          val rfm = fma.replold(oldlist, newlist)
          if(fma eq rfm) tx
          else Numexpr(rfm)
    case Blocked => this
    case v : Varprogexpr => v
  }

  // Starts from an empty accumulator and applies nreverse to the list that oldvrs built.
  def oldvars : List[Xov] =
    nreverse(oldvrs(Nil))

  //helper for exceptions
  private def exceptionsReplold(exceptions : List[ExceptionSpecification], oldlist : List[Xov], newlist : List[Expr]) =
    // Only the formula of each specification is rewritten; the operator of an
    // OpExceptionSpecification is kept as it is.
    exceptions map { case OpExceptionSpecification(op, fma) => OpExceptionSpecification(op, fma.replold(oldlist, newlist))
		     case DefaultExceptionSpecification(fma) => DefaultExceptionSpecification(fma.replold(oldlist, newlist)) }
}

object OldvarsExpr {
  /**
   * Folds the accumulator through the exception formulas from left to right; both specification
   * kinds contribute only their formula, and the operator is ignored.
   */
  def exceptionsOldvrs(vars1 : List[Xov], exceptions : List[ExceptionSpecification]) = {
    exceptions.foldLeft(vars1)((vars2, exception) =>
       exception match {case OpExceptionSpecification(op, fma) => fma.oldvrs(vars2)
		    case DefaultExceptionSpecification(fma) => fma.oldvrs(vars2) })
  }
}
