package kiv.expr

import kiv.prog.{Annotated, Comp, Exprprog, IntPar, Labeled3, PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked, Prog, TryCatch}
import kiv.signature.GlobalSig
import kiv.util.Typeerror
import kiv.expr.FormulaPattern.{Con, Dis, Eq, Equiv, Imp, Neg}

/**
 * Functions on formulas: splitting conjunctions and disjunctions, negation, comparison up to
 * simple differences and the atomic formulas.
 */
trait FormulaFctExpr {
  self: Expr =>

  /** The conjuncts of nested conjunctions, from left to right. */
  def split_conjunction: List[Expr] = self match {
    case Con(fma1, fma2) => fma1.split_conjunction ::: fma2.split_conjunction
    case _ => List(self)
  }

  /** The disjuncts of nested disjunctions, from left to right. */
  def split_disjunction: List[Expr] = self match {
    case Dis(fma1, fma2) => fma1.split_disjunction ::: fma2.split_disjunction
    case _ => List(self)
  }

  /** The negation: a negated formula loses its negation, true and false are swapped. */
  def negate: Expr = FormulaFct.mk_t_f_neg(self)

  /** The negation without simplification, except that a negated formula loses its negation. */
  def neg_fma: Expr = self match {
    case Neg(fma1) => fma1
    case _ => Exprfuns.mkneg(self)
  }

  /**
   * Equality up to simple differences: the sides of equations and equivalences and the parts of
   * conjunctions and disjunctions may be swapped; below negations, connectives and quantifiers
   * (with identical variables) the parts are compared the same way.
   */
  def almost_equal_fma(phi2: Expr): Boolean =
    (self == phi2) || ((self, phi2) match {
      case (Neg(a), Neg(b)) => a.almost_equal_fma(b)
      case (Eq(a1, a2), Eq(b1, b2)) => (a1 == b2 && a2 == b1)
      case (Equiv(a1, a2), Equiv(b1, b2)) => sides_almost_equal(a1, a2, b1, b2)
      case (Con(a1, a2), Con(b1, b2)) => sides_almost_equal(a1, a2, b1, b2)
      case (Dis(a1, a2), Dis(b1, b2)) => sides_almost_equal(a1, a2, b1, b2)
      case (Imp(a1, a2), Imp(b1, b2)) => a1.almost_equal_fma(b1) && a2.almost_equal_fma(b2)
      case (All(vl1, a), All(vl2, b)) => vl1 == vl2 && a.almost_equal_fma(b)
      case (Ex(vl1, a), Ex(vl2, b)) => vl1 == vl2 && a.almost_equal_fma(b)
      case _ => false
    })

  private def sides_almost_equal(a1: Expr, a2: Expr, b1: Expr, b2: Expr): Boolean =
    (a1.almost_equal_fma(b1) && a2.almost_equal_fma(b2)) || (a1.almost_equal_fma(b2) && a2.almost_equal_fma(b1))

  /* the connectives whose arguments are formulas */
  private def connective_fctp(f: Expr): Boolean =
    f == GlobalSig.not_op || f == GlobalSig.and_op || f == GlobalSig.or_op ||
    f == GlobalSig.imp_op || f == GlobalSig.equiv_op

  /**
   * The atomic formulas of this formula (which is reached by path p), each with its path. The
   * search goes through the connectives, boolean if-then-else and quantifiers; into program
   * formulas (their programs and postconditions) only if indiasp. true, false and temporal
   * formulas have no atomic formulas. A path step 1,i leads to argument i, 1 to the body of a
   * quantifier, 0 to the program and 1 to the postcondition of a program formula.
   */
  def atexprs_of_exprandpath(indiasp: Boolean, p: List[Int]): List[(Expr, List[Int])] = self match {
    case Ap(f, args) if connective_fctp(f) || (itep && typ == GlobalSig.bool_type) =>
      args.zipWithIndex.flatMap { case (arg, i) => arg.atexprs_of_exprandpath(indiasp, p ::: List(1, i)) }
    case q: Quantifier => q.body.atexprs_of_exprandpath(indiasp, p ::: List(1))
    case wp: WPFma =>
      if (indiasp)
        wp.prog.atexprs_of_pexprandpath(indiasp, p ::: List(0)) ::: wp.fma.atexprs_of_exprandpath(indiasp, p ::: List(1))
      else Nil
    case _: UnaryTLFma | _: BinaryTLFma | _: RGFma | _: Varprogexpr => Nil
    case _ =>
      if (truep || falsep || typ != GlobalSig.bool_type) Nil
      else List((self, p))
  }

  /** The atomic formulas of this formula, as for atexprs_of_exprandpath. */
  def atexprs_of_expr(indiasp: Boolean): List[Expr] =
    atexprs_of_exprandpath(indiasp, Nil).map(_._1)

  /******* the leading statement of program formulas ********/

  /* the program of a program formula: box, diamond, strong diamond, rely-guarantee or TL program formula; fails for other formulas */
  private def program_of_phi(where: String): PExpr =
    if (WPFmap || RGFmap || varprogexprp) prog
    else kiv.util.Basicfuns.fail()

  /** The leading statement (leading_seq_stm) of the program of a program formula. */
  def leading_seq_stm_phi(): Prog = program_of_phi("leading_seq_stm_phi").leading_seq_stm

  /** The leading statement (leading_stm) of the program of a program formula. */
  def leading_stm_phi: Prog = program_of_phi("leading_stm_phi").leading_stm

  /** The leading statement of the program of a box, diamond or strong diamond. */
  def leading_stm_dlphi: Prog =
    if (WPFmap) prog.leading_stm
    else throw Typeerror(List(simpleClassName + ".leading_stm_dlphi undefined: no DL program formula"))

  /** The leading statement of the program of a rely-guarantee or TL program formula; fails for other formulas. */
  def leading_stm_tlphi(): Prog =
    if (RGFmap || varprogexprp) prog.leading_stm
    else kiv.util.Basicfuns.fail()

  /**
   * A box, diamond or strong diamond of a sequence α;β (α its first statement) becomes the same
   * modality of α around the modality of β (with the same exceptions): ⟨α;β⟩φ gives ⟨α⟩⟨β⟩φ.
   * Other formulas are unchanged.
   */
  def split_leadingstm: Expr = self match {
    case wp: WPFma if wp.prog.compp =>
      // the first statement of the (possibly left-nested) sequence and the rest of it
      def first_rest(p: PExpr): (PExpr, PExpr) =
        if (p.prog1.compp) {
          val (stm, rest1) = first_rest(p.prog1)
          (stm, Comp(rest1, p.prog2))
        }
        else (p.prog1, p.prog2)
      val (stm, rest) = first_rest(wp.prog)
      wp.WPFma(stm, wp.WPFma(rest, wp.fma, wp.exceptions), wp.exceptions)
    case _ => self
  }

  /**
   * The program formula without the annotations (Annotated, Labeled3) at the start of its program:
   * an annotation with a program is replaced by that program, one without is dropped (if nothing
   * is left of the program, the postcondition remains).
   */
  def remove_leadingannotations: Expr = self match {
    case wp: WPFma =>
      wp.prog.leading_stm match {
        case ann: Annotated => wp.repl_leading_stm_wpfma(ann.optProg).remove_leadingannotations
        case lab: Labeled3 => wp.repl_leading_stm_wpfma(lab.optProg).remove_leadingannotations
        case _ => self
      }
    case _ => self
  }

  /** A box [α]φ as the diamond ⟨α⟩φ; other formulas are unchanged. */
  def box_to_dia: Expr = self match {
    case Boxe(p, phi, excs) => Diae(p, phi, excs)
    case _ => self
  }

  /**
   * The formula is an induction hypothesis of (VD) induction: the application of a predicate
   * variable named indhyp-..., or a conjunction of such.
   */
  def is_ind_hyp: Boolean = self match {
    case Con(fma1, fma2) => fma1.is_ind_hyp && fma2.is_ind_hyp
    case Ap(f: Xov, _) => f.xovsym.name.startsWith("indhyp")
    case _ => false
  }

  /* the program formula with its program replaced by newprog */
  private def with_program(newprog: PExpr): Expr = self match {
    case wp: WPFma => wp.WPFma(newprog, wp.fma, wp.exceptions)
    case rg: RGFma => rg.RGFma(rg.vl, rg.rely, rg.guar, rg.inv, rg.optrun, newprog, rg.fma, rg.exceptions)
    case Varprogexpr(vl, _) => Varprogexpr(vl, newprog)
    case _ => throw Typeerror(List(simpleClassName + ": no program formula"))
  }

  /* the program with the innermost interleaving on the way to the leading statement marked as
     blocked on that side; None if there is no such interleaving */
  private def block_leading_await(p: PExpr): Option[PExpr] = p match {
    case Comp(p1, p2) => block_leading_await(p1).map(np1 => Comp(np1, p2))
    case TryCatch(p1, handlers) => block_leading_await(p1).map(np1 => TryCatch(np1, handlers))
    case IntPar(lbl1, p1, lbl2, p2, fair, prec) =>
      prec match {
        case PrecLeft | PrecRightBlocked =>
          block_leading_await(p1) match {
            case Some(np1) => Some(IntPar(lbl1, np1, lbl2, p2, fair, prec))
            case None => if (prec == PrecLeft) Some(IntPar(lbl1, p1, lbl2, p2, fair, PrecLeftBlocked)) else None
          }
        case PrecRight | PrecLeftBlocked =>
          block_leading_await(p2) match {
            case Some(np2) => Some(IntPar(lbl1, p1, lbl2, np2, fair, prec))
            case None => if (prec == PrecRight) Some(IntPar(lbl1, p1, lbl2, p2, fair, PrecRightBlocked)) else None
          }
        case _ => None
      }
    case Exprprog(phi) if phi.conp && phi.fma1.varprogexprp =>
      block_leading_await(phi.fma1.prog).map(np => Exprprog(Con(Varprogexpr(phi.fma1.vl, np), phi.fma2)))
    case _ => None
  }

  /**
   * The program formula for the case that its leading statement, an await, is blocked, and whether
   * this is a (blocked) step. Inside an interleaving the side of the await is marked as blocked, so
   * that the other side runs, and no step is done; otherwise the whole program is blocked, the
   * formula stays as it is and a step is done.
   */
  def repl_leading_blawait_phi: (Expr, Boolean) =
    block_leading_await(program_of_phi("repl_leading_blawait_phi")) match {
      case Some(newprog) => (with_program(newprog), false)
      case None => (self, true)
    }

  /**
   * The TL program formula with the frame (the variables of the program) newvs; in a conjunction
   * (e.g. from repl_leading_stm_phi with the condition of a step) that of its program formulas.
   */
  def repl_frame(newvs: List[Xov]): Expr = self match {
    case Varprogexpr(_, p) => Varprogexpr(newvs, p)
    case rg: RGFma => rg.RGFma(newvs, rg.rely, rg.guar, rg.inv, rg.optrun, rg.prog, rg.fma, rg.exceptions)
    case Con(fma1, fma2) => Con(fma1.repl_frame(newvs), fma2.repl_frame(newvs))
    case _ => self
  }

  /**
   * The rely-guarantee formula with the rely newrely (as for repl_frame in conjunctions); other
   * formulas have no rely and are unchanged.
   */
  def repl_rely_if_possible(newrely: Expr): Expr = self match {
    case rg: RGFma => rg.RGFma(rg.vl, newrely, rg.guar, rg.inv, rg.optrun, rg.prog, rg.fma, rg.exceptions)
    case Con(fma1, fma2) => Con(fma1.repl_rely_if_possible(newrely), fma2.repl_rely_if_possible(newrely))
    case _ => self
  }
}
