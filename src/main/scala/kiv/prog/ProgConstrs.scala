/*
 * Builds programs, call parameter lists and assertions by passing the arguments on to the matching
 * case classes unchanged; each maker returns its case class or the wider Prog or Assertion type.
 * No maker checks or rewrites its arguments itself.
 */
package kiv.prog

import kiv.expr._
import kiv.util.Primitive

/**
 * Constructors of programs, their parts and assertions. The type checks are those of the
 * constructed classes.
 */
object ProgConstrs {

  def mkasg(vari : Xov, term : PExpr) : Asg = Asg(vari, term)
  def mkvardecl(vari : Xov, term : PExpr) : Vardecl = Vardecl(vari, term)
  def mkapl(avalueparams : List[PExpr], avarparams : List[Expr], aoutparams : List[Expr]) : Apl =
    Apl(avalueparams, avarparams, aoutparams)

  def mkparasg1(assignlist : List[Assign]) : Prog = Parasg1(assignlist)
  /**
   * Parallel assignment of the terms to the variables, pairwise by position.
   */
  def mkparasg1(vl : List[Xov], terms : List[PExpr]) : Prog =
    // Pairs variables with terms by position, so vl = [x, y] and terms = [t1, t2] give
    // Parasg1([Asg(x, t1), Asg(y, t2)]), a simultaneous assignment of both.
    Parasg1(Primitive.Map2((x : Xov, t : PExpr) => mkasg(x, t), vl, terms))

  def mkcomp(prog1 : PExpr, prog2 : PExpr) : Prog = Comp(prog1, prog2)

  /**
   * None as optprog2 builds an if with no else branch.
   */
  def mkif(bxp : PExpr, prog1 : PExpr, optprog2 : Option[PExpr]) : Prog = If0(bxp, prog1, optprog2)
  def mkitlif(bxp : PExpr, prog1 : PExpr, optprog2 : Option[PExpr]) : Prog = Itlif0(bxp, prog1, optprog2)
  def mkwhile(bxp : PExpr, prog : PExpr) : Prog = While(bxp, prog)
  def mkitlwhile(bxp : PExpr, prog : PExpr) : Prog = Itlwhile(bxp, prog)
  def mkloop(prog : PExpr, cxp : Expr) : Prog = Loop(prog, cxp)
  def mkchoose(choosevl : List[Xov], simplebxp : Expr, prog : PExpr, prog2 : PExpr) : Prog =
    Choose(choosevl, simplebxp, prog, prog2)
  def mkcall(proc : Proc, apl : Apl) : Prog = Call(proc, apl)
  /**
   * Like mkcall, with the extra expression cxp kept alongside the procedure and parameters.
   */
  def mkbcall(proc : Proc, apl : Apl, cxp : Expr) : Prog = Bcall(proc, apl, cxp)
  def mkwhen(prog : PExpr) : Prog = When(prog)
  def mkpstar(prog : PExpr) : Prog = Pstar(prog)
  def mkexprprog(fma : Expr) : Prog = Exprprog(fma)
  def mkreturnasg(optXov : Option[Xov], body : PExpr) : Prog = ReturnAsg(optXov, body)

  def mkrpar(prog1 : PExpr, prog2 : PExpr) : Rpar = Rpar(prog1, prog2)
  def mkspar(prog1 : PExpr, prog2 : PExpr) : Spar = Spar(prog1, prog2)
  def mkapar(prog1 : PExpr, prog2 : PExpr) : Apar = Apar(prog1, prog2)
  /**
   * The labels lbl1 and lbl2 belong to prog1 and prog2; fair and precedence are stored as given,
   * precedence saying which side may step first.
   */
  def mkintpar(lbl1 : Expr, prog1 : PExpr, lbl2 : Expr, prog2 : PExpr, fair : Boolean, precedence : IntParPrecedence) : Prog =
    IntPar(lbl1, prog1, lbl2, prog2, fair, precedence)

  def mkwfassert(scope : AssertionScope, wfbound : Expr) : Assertion = WfAssertion(scope, wfbound)
  def mkstructassert(scope : AssertionScope, structbound : Expr) : Assertion = StructAssertion(scope, structbound)
  /**
   * The invariant form carries its exception specifications and an optional well-founded bound;
   * mkassumeinvariantassert takes the same arguments for the assumed variant.
   */
  def mkinvariantassert(scope : AssertionScope, invariant : Expr, exceptions : List[ExceptionSpecification],
                        optwfbound : Option[Expr]) : Assertion =
    InvariantAssertion(scope, invariant, exceptions, optwfbound)
  def mkassumeinvariantassert(scope : AssertionScope, invariant : Expr, exceptions : List[ExceptionSpecification],
                              optwfbound : Option[Expr]) : Assertion =
    AssumeInvariantAssertion(scope, invariant, exceptions, optwfbound)
}
