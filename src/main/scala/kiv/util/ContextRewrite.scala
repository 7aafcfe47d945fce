/*
 * Cuts a position path inside a sequent, formula or program back to the deepest position that
 * still counts as a rewriting context, and returns that path paired with the formula or program
 * found there as a rule argument. ctxt_conv_path_seq picks an antecedent or succedent formula and
 * passes the rest of the path to ctxt_conv_path on expressions. Programs inside formulas go
 * through ctxt_conv_path_pexpr, which dispatches to the expression, PAp or program walker. Each
 * walker consumes one or more indices, recurses into the chosen child and puts the consumed
 * indices back in front with xcons or xappend. When a position is not a context, the walker
 * returns Nil with the current node, so the result points at that node.
 */
package kiv.util

import kiv.signature.GlobalSig
import kiv.expr._
import kiv.expr.Exprfuns._
import kiv.prog._
import kiv.proof.Seq
import kiv.rule.{Rulearg, Progarg, Fmaarg}

/**
 * Helpers for converting a path into the path of the enclosing context
 * together with the formula or program found there.
 */
object ContextRewrite {
  /**
   * Prepends one index and leaves the payload unchanged, e.g. xcons(1, (List(2), a)) gives
   * (List(1, 2), a).
   */
  def xcons[B](no : Int, path_fmaprog : (List[Int], B)) : (List[Int], B) =
  (no :: path_fmaprog._1, path_fmaprog._2)

  /**
   * Prepends a whole index list, e.g. xappend(List(0, 0), (List(3), a)) gives (List(0, 0, 3), a).
   */
  def xappend[B](li : List[Int], path_fmaprog : (List[Int], B)) : (List[Int], B) =
  (li ::: path_fmaprog._1, path_fmaprog._2)

  /**
   * Wraps a program as a Progarg; mkepair below wraps a formula as a Fmaarg.
   */
  def mkppair(path : List[Int], alpha : PExpr) : (List[Int], Rulearg) = (path, Progarg(alpha))
  def mkepair(path : List[Int], phi : Expr) : (List[Int], Rulearg) = (path, Fmaarg(phi))
}

trait ContextRewriteExpr { self : Expr =>
  import ContextRewrite._

  /**
   * Returns the context path relative to this expression and the formula or program it ends at.
   */
  def ctxt_conv_path(path : List[Int]) : (List[Int], Rulearg) = {
    if (path.isEmpty) mkepair(Nil, self)
    else self match {
      // Atomic leaves keep the unconsumed rest of the path and return themselves.
      case _ : Xov | Laststep | _ : LastExc | _ : Prime | _ : Dprime | _ : InstOp => mkepair(path, self)
      case Blocked | _ : Numexpr => mkepair(path, self)
      // Index 1 enters the program, and every other index stops at this expression.
      case Varprogexpr(_, prog) =>
        if (path.head == 1) xcons(1, prog.ctxt_conv_path_pexpr(path.tail))
        else mkepair(Nil, self)
      // Index 0 (the function) stops here; index 1 then names an argument, e.g. List(1, 2, 0)
      // keeps 1 and 2 and walks the third term with List(0).
      case Ap(_, termlist) =>
        if (path.head == 0) mkepair(Nil, self)
        else if (path.head == 1) {
          // a path ending at the argument list itself has no context below it
          if (path.tail.isEmpty) mkepair(Nil, self)
          else xcons(path.head, xcons(path(1), termlist(path(1)).ctxt_conv_path(path.drop(2))))
        }
        else throw new Brancherror()
      // Index 0 stops at the binder; any other index enters the body and is recorded as 1.
      case binder : Binder =>
        if (path.head == 0) mkepair(Nil, self)
        else xcons(1, binder.body.ctxt_conv_path(path.tail))
      // Index 1 is the postcondition and index n ≥ 2 is exception n - 2, e.g. head 3 walks
      // exceptions(1).
      case wpfma : WPFma =>
        if (path.head == 0) mkepair(Nil, self)
        else if (path.head == 1) xcons(1, wpfma.fma.ctxt_conv_path(path.tail))
        // positions from 2 on select the exception specifications
        else xcons(path.head, wpfma.exceptions(path.head - 2).fma.ctxt_conv_path(path.tail))
      // Indices 1 to 5 select rely, guarantee, invariant, program and formula; index n ≥ 6 selects
      // exception n - 6.
      case Rgbox0(_, rely, guar, inv, prog, fma, exceptions) =>
        if (path.head == 0) mkepair(Nil, self)
        else if (path.head == 1) xcons(1, rely.ctxt_conv_path(path.tail))
        else if (path.head == 2) xcons(2, guar.ctxt_conv_path(path.tail))
        else if (path.head == 3) xcons(3, inv.ctxt_conv_path(path.tail))
        else if (path.head == 4) xcons(4, prog.ctxt_conv_path_pexpr(path.tail))
        else if (path.head == 5) xcons(5, fma.ctxt_conv_path(path.tail))
        else xcons(path.head, exceptions(path.head - 6).fma.ctxt_conv_path(path.tail))
      // Same as the box case with run at index 4, so the program shifts to 5 and the formula to 6,
      // and exceptions start at 7.
      case Rgdia0(_, rely, guar, inv, run, prog, fma, exceptions) =>
        if (path.head == 0) mkepair(Nil, self)
        else if (path.head == 1) xcons(1, rely.ctxt_conv_path(path.tail))
        else if (path.head == 2) xcons(2, guar.ctxt_conv_path(path.tail))
        else if (path.head == 3) xcons(3, inv.ctxt_conv_path(path.tail))
        else if (path.head == 4) xcons(4, run.ctxt_conv_path(path.tail))
        else if (path.head == 5) xcons(5, prog.ctxt_conv_path_pexpr(path.tail))
        else if (path.head == 6) xcons(6, fma.ctxt_conv_path(path.tail))
        else xcons(path.head, exceptions(path.head - 7).fma.ctxt_conv_path(path.tail))
      // The head index is not checked; the path is recorded as 0 into the single subformula.
      case fma : UnaryTLFma => xcons(0, fma.fma.ctxt_conv_path(path.tail))
      // Index 0 enters the first subformula; any other index enters the second and is recorded as
      // 1.
      case fma : BinaryTLFma =>
        if (path.head == 0) xcons(0, fma.fma1.ctxt_conv_path(path.tail))
        else xcons(1, fma.fma2.ctxt_conv_path(path.tail))
      // Old variables raise Brancherror instead of yielding a context.
      case OldXov(_) => throw new Brancherror()
    }
  }
}

trait ContextRewritePExpr { self : PExpr =>
  /**
   * Sends the path to the walker for the runtime kind of this program expression.
   */
  def ctxt_conv_path_pexpr(path : List[Int]) : (List[Int], Rulearg) = self match {
    case phi : Expr => phi.ctxt_conv_path(path)
    case pap : PAp => pap.ctxt_conv_path_pap(path)
    case prog : Prog => prog.ctxt_conv_path_prog(path)}
}

trait ContextRewritePAp { self : PAp =>
  import ContextRewrite._

  /**
   * Index 0 walks the applied function; 1 followed by i walks the i-th argument; other heads raise
   * Brancherror.
   */
  def ctxt_conv_path_pap(path : List[Int]) : (List[Int], Rulearg) = {
    if (path.isEmpty) mkppair(path, self)
    else {
      val fct = self.pfct
      val termlist = self.ptermlist
      if (path.head == 0) xcons(path.head, fct.ctxt_conv_path_pexpr(path.tail))
      else if (path.head == 1) {
        if (path.tail.isEmpty) ???
        else xcons(path.head, xcons(path(1), termlist(path(1)).ctxt_conv_path_pexpr(path.drop(2))))
      }
      else throw new Brancherror()
    }
  }
}

trait ContextRewriteProg { self : Prog =>
  import ContextRewrite._

  /**
   * Returns the context path relative to this program and the formula or program it ends at.
   */
  def ctxt_conv_path_prog(path : List[Int]) : (List[Int], Rulearg) = {
    if (path.isEmpty) mkppair(path, self)
    else self match {
      // A missing else branch is walked as Skip, and every head from 2 up is recorded as 2.
      case If0(bxp, prog1, optprog2) =>
        if (path.head == 0) xcons(0, bxp.ctxt_conv_path_pexpr(path.tail))
        else if (path.head == 1) xcons(1, prog1.ctxt_conv_path_pexpr(path.tail))
        else xcons(2, optprog2.getOrElse(Skip).ctxt_conv_path_pexpr(path.tail))
      case Itlif0(bxp, prog1, optprog2) =>
        if (path.head == 0) xcons(0, bxp.ctxt_conv_path_pexpr(path.tail))
        else if (path.head == 1) xcons(1, prog1.ctxt_conv_path_pexpr(path.tail))
        else xcons(2, optprog2.getOrElse(Skip).ctxt_conv_path_pexpr(path.tail))
      // Only the body at index 0 is a context; any other index stops at the try statement.
      case TryCatch(prog1, _) =>
        if (path.head == 0) xcons(0, prog1.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      // The head indexes a match case and walks its program; an index past the last case stops
      // here.
      case matchprog : MatchProg =>
        val cases = matchprog.matchCases
        if (path.head < cases.length) xcons(path.head, cases(path.head).prog.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      case aw : AnyWhile =>
        if (path.head == 0) xcons(0, aw.bxp.ctxt_conv_path_pexpr(path.tail))
        else xcons(1, aw.prog.ctxt_conv_path_pexpr(path.tail))
      // The path 0, 0, i, 1 reaches the term of the i-th declaration, e.g. List(0, 0, 2, 1, 5)
      // keeps List(0, 0, 2, 1) and walks that term with List(5); index 0 in any other form stops
      // here.
      case let : AnyLet =>
        if (path.head == 0) {
          // only the term of a variable declaration is a context
          if (3 < path.length && path(1) == 0 && path(3) == 1) {
            val i = path(2)
            val tau = let.vdl(i).term
            xappend(List(0, 0, i, 1), tau.ctxt_conv_path_pexpr(path.drop(4)))
          }
          else mkppair(Nil, self)
        }
        else xcons(1, let.prog.ctxt_conv_path_pexpr(path.tail))
      // The head index is kept unchanged while the wrapped formula is walked.
      case Exprprog(fma) =>
        xcons(path.head, fma.ctxt_conv_path(path.tail))
      case Parasg1(_) => mkppair(Nil, self)
      case Await(_) => mkppair(Nil, self)
      // Index 0 stops; 1 is the guard, 2 the main program, and any higher index the alternative,
      // recorded as 3.
      case choose : AnyChoose =>
        if (path.head == 0) mkppair(Nil, self)
        else if (path.head == 1) xcons(1, choose.simplebxp.ctxt_conv_path(path.tail))
        else if (path.head == 2) xcons(2, choose.prog.ctxt_conv_path_pexpr(path.tail))
        else xcons(3, choose.prog2.ctxt_conv_path_pexpr(path.tail))
      case Forall(_, bxp, prog1, _) =>
        if (path.head == 0) mkppair(Nil, self)
        else if (path.head == 1) xcons(1, bxp.ctxt_conv_path(path.tail))
        else xcons(2, prog1.ctxt_conv_path_pexpr(path.tail))
      // Only the path 1, 0, i leads into the i-th value argument, e.g. List(1, 0, 2, 4) keeps
      // List(1, 0, 2) and walks that argument with List(4).
      case call : Call =>
        val apl = call.apl
        if (2 < path.length && path.head == 1 && path(1) == 0) {
          val i = path(2)
          val tau = apl.avalueparams(i)
          xappend(List(1, 0, i), tau.ctxt_conv_path_pexpr(path.drop(3)))
        }
        else mkppair(Nil, self)
      // Uses the same value-argument path rule as Call.
      case bcall : Bcall =>
        val apl = bcall.apl
        if (2 < path.length && path.head == 1 && path(1) == 0) {
          val i = path(2)
          val tau = apl.avalueparams(i)
          xappend(List(1, 0, i), tau.ctxt_conv_path_pexpr(path.drop(3)))
        }
        else mkppair(Nil, self)
      // Index 0 walks the guard formula; any other index walks the body and is recorded as 1.
      case Atomic(_, bxp, prog1) =>
        if (path.head == 0) xcons(0, bxp.ctxt_conv_path(path.tail))
        else xcons(1, prog1.ctxt_conv_path_pexpr(path.tail))
      // The head index is not checked; the path is recorded as 0 into the single subprogram.
      case prog1 : UnaryProg => xcons(0, prog1.prog.ctxt_conv_path_pexpr(path.tail))
      // Labels sit at indices 0 and 2 and branches at 1 and 3; any higher index raises
      // Brancherror.
      case IntPar(lbl1, prog1, lbl2, prog2, _, _) =>
        if (path.head == 0) xcons(0, lbl1.ctxt_conv_path(path.tail))
        else if (path.head == 1) xcons(1, prog1.ctxt_conv_path_pexpr(path.tail))
        else if (path.head == 2) xcons(2, lbl2.ctxt_conv_path(path.tail))
        else if (path.head == 3) xcons(3, prog2.ctxt_conv_path_pexpr(path.tail))
        else throw new Brancherror()
      case prog1 : BinaryProg =>
        if (path.head == 0) xcons(0, prog1.prog1.ctxt_conv_path_pexpr(path.tail))
        else xcons(1, prog1.prog2.ctxt_conv_path_pexpr(path.tail))
      case Loop(prog1, _) =>
        if (path.head == 0) xcons(0, prog1.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      // These programs have no subprograms, so they keep the unconsumed rest of the path.
      case Pblocked | Skip | Abort | Throw0(_, _) => mkppair(path, self)
      // Only index 3 with a present program continues; any other path stops here, as in the
      // Labeled3 case below.
      case Annotated(_, _, _, optprog) =>
        if (path.head == 3 && optprog.isDefined) xcons(3, optprog.get.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      case Labeled3(_, _, _, _, optprog) =>
        if (path.head == 3 && optprog.isDefined) xcons(3, optprog.get.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      // Index 1 enters the returned expression only when one is present.
      case ReturnProg(_, retexpr) =>
        if (path.head == 1 && retexpr.nonEmpty) xcons(1, retexpr.get.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      case ReturnAsg(_, body) =>
        if (path.head == 1) xcons(1, body.ctxt_conv_path_pexpr(path.tail))
        else mkppair(Nil, self)
      // Precall raises a type error.
      case Precall(_, _) => throw Typeerror(List("ctxt_conv_path called with precall"))
    }
  }
}

trait ContextRewriteSeq { self : Seq =>
  import ContextRewrite._

  /**
   * The head selects the antecedent (0) or the succedent (any other value), path(1) must be 0, and
   * path(2) indexes the formula.
   */
  def ctxt_conv_path_seq(path : List[Int]) : (List[Int], Rulearg) = {
    // An empty path yields the implication (true ∧ false) → true with an empty path.
    if (path.isEmpty) mkepair(path, mkimp(mkcon(GlobalSig.true_op, GlobalSig.false_op), GlobalSig.true_op))
    else if (path.length > 2 && path(1) == 0) {
      val antp = path.head == 0
      val phis = if (antp) self.ant else self.suc
      val phi = phis(path(2))
      xappend(path.take(3), phi.ctxt_conv_path(path.drop(3)))
    } else
      // Paths that do not match the formula-selection shape yield (false ∧ false) → true with the
      // path unchanged.
      mkepair(path, mkimp(mkcon(GlobalSig.false_op, GlobalSig.false_op), GlobalSig.true_op))
  }

  /**
   * Keeps only the context path and drops the rule argument.
   */
  def ctxt_convert_path_seq(path : List[Int]) : List[Int] = ctxt_conv_path_seq(path)._1
}
