package kiv.expr

import kiv.proof.Seq
import kiv.signature.GlobalSig

/**
 * Extractors and raw constructors for formulas built with the predefined operations of the global
 * signature. The constructors do not check types (use Exprfuns for the checked versions); the
 * extractors match the applications of the predefined operations.
 */
object FormulaPattern {

  /** an application of the instance op to exactly one argument */
  abstract class UnaryOperatorAp {
    def op: Expr
    def apply(arg: Expr): Expr = Ap(op, List(arg))
    def unapply(e: Expr): Option[Expr] = e match {
      case Ap(f, List(arg)) if f == op => Some(arg)
      case _ => None
    }
  }

  /** an application of the instance op to exactly two arguments */
  abstract class BinaryOperatorAp {
    def op: Expr
    def apply(arg1: Expr, arg2: Expr): Expr = Ap(op, List(arg1, arg2))
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Ap(f, List(arg1, arg2)) if f == op => Some((arg1, arg2))
      case _ => None
    }
  }

  /* the raw operation of an operation instance, if fct is one */
  private def rawop_of(fct: Expr): Option[NumOp] = fct match {
    case io: InstOp => Some(io.rawop)
    case _ => None
  }

  /******* propositional logic ********/

  object True {
    def apply(): Expr = GlobalSig.true_op
    def unapply(e: Expr): Boolean = e == GlobalSig.true_op
  }

  object False {
    def apply(): Expr = GlobalSig.false_op
    def unapply(e: Expr): Boolean = e == GlobalSig.false_op
  }

  object Neg extends UnaryOperatorAp {
    def op: Expr = GlobalSig.not_op
  }

  /** Conjunction; the list variant conjoins right-nested, with true for the empty list. */
  object Con extends BinaryOperatorAp {
    def op: Expr = GlobalSig.and_op
    def apply(fmas: List[Expr]): Expr = FormulaFct.mkrawconjunction(fmas)
  }

  /** Disjunction; the list variant disjoins right-nested, with false for the empty list. */
  object Dis extends BinaryOperatorAp {
    def op: Expr = GlobalSig.or_op
    def apply(fmas: List[Expr]): Expr = FormulaFct.mkrawdisjunction(fmas)
  }

  object Imp extends BinaryOperatorAp {
    def op: Expr = GlobalSig.imp_op
  }

  object Equiv extends BinaryOperatorAp {
    def op: Expr = GlobalSig.equiv_op
  }

  /** Equation t1 = t2 at any type (for booleans too, unlike Exprfuns.mkeq). */
  object Eq {
    def apply(t1: Expr, t2: Expr): Expr = Ap(GlobalSig.eq_op(t1.typ), List(t1, t2))
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Ap(f, List(t1, t2)) if rawop_of(f).contains(GlobalSig.eq_rop) => Some((t1, t2))
      case _ => None
    }
  }

  /**
   * Equality of two values: an equation, or an equivalence of two formulas. Building one gives an
   * equivalence for formulas and an equation otherwise.
   */
  object Equal {
    def apply(t1: Expr, t2: Expr): Expr =
      if (t1.typ == GlobalSig.bool_type) Equiv(t1, t2) else Eq(t1, t2)
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Eq(t1, t2) => Some((t1, t2))
      case Equiv(t1, t2) => Some((t1, t2))
      case _ => None
    }
  }

  /** Same as Equal: an equation or an equivalence, with its two sides. */
  object Equ {
    def apply(t1: Expr, t2: Expr): Expr = Equal(t1, t2)
    def unapply(e: Expr): Option[(Expr, Expr)] = Equal.unapply(e)
  }

  /** if-then-else on expressions: (test ⊃ thn; els), at the type of the branches */
  object Ite {
    def apply(test: Expr, thn: Expr, els: Expr): Expr = Ap(GlobalSig.ite_op(thn.typ), List(test, thn, els))
    def unapply(e: Expr): Option[(Expr, Expr, Expr)] = e match {
      case Ap(f, List(test, thn, els)) if rawop_of(f).contains(GlobalSig.ite_rop) => Some((test, thn, els))
      case _ => None
    }
  }

  /** if-then-else where test or branches may be programs. */
  object AnyIte {
    def apply(test: PExpr, thn: PExpr, els: PExpr): PExpr =
      ExprConstrs.AnyAp(GlobalSig.ite_op(thn.typ), List(test, thn, els))
    def unapply(e: PExpr): Option[(PExpr, PExpr, PExpr)] = e match {
      case Ite(test, thn, els) => Some((test, thn, els))
      case PAp(f: Expr, List(test, thn, els)) if rawop_of(f).contains(GlobalSig.ite_rop) => Some((test, thn, els))
      case _ => None
    }
  }

  /**
   * A predicate application: a boolean application whose function is not one of the predefined
   * connectives, equality or if-then-else.
   */
  object Pred {
    def unapply(e: Expr): Option[(Expr, List[Expr])] = e match {
      case Ap(f, args) if e.typ == GlobalSig.bool_type && !logical_fct(f) => Some((f, args))
      case _ => None
    }
    private def logical_fct(f: Expr): Boolean =
      f == GlobalSig.not_op || f == GlobalSig.and_op || f == GlobalSig.or_op || f == GlobalSig.imp_op ||
      f == GlobalSig.equiv_op || rawop_of(f).exists(rop => rop == GlobalSig.eq_rop || rop == GlobalSig.ite_rop)
  }

  /** program formulas: box, diamond and strong diamond, with program, postcondition and exceptions */
  object Progfma {
    def unapply(e: Expr): Option[(PExpr, Expr, List[ExceptionSpecification])] = e match {
      case wp: WPFma => Some((wp.prog, wp.fma, wp.exceptions))
      case _ => None
    }
  }

  /**
   * The formula (conds ∧ extraconds) → fma; without conditions it is fma itself.
   */
  def mkProgramGenericIf(conds: List[Expr], fma: Expr, extraconds: List[Expr]): Expr = {
    val allconds = conds ::: extraconds
    if (allconds.isEmpty) fma
    else Imp(FormulaFct.mkrawconjunction(allconds), fma)
  }

  /**
   * A sequent usable as a rewrite rule: exactly one succedent formula, optionally guarded by an
   * implication. Yields the antecedent, the guard (true if there is none), the left and the right
   * side. An equation or equivalence rewrites its left to its right side, a negated formula
   * rewrites the formula to false and any other formula rewrites itself to true.
   */
  object WeakRewriteRule {
    def unapply(seq: Seq): Option[(List[Expr], Expr, Expr, Expr)] = seq.suc match {
      case List(sucfma) =>
        val (pre, rew) = sucfma match {
          case Imp(pre, rew) => (pre, rew)
          case _ => (GlobalSig.true_op, sucfma)
        }
        rew match {
          case Equal(lhs, rhs) => Some((seq.ant, pre, lhs, rhs))
          case Neg(lhs) => Some((seq.ant, pre, lhs, GlobalSig.false_op))
          case lhs => Some((seq.ant, pre, lhs, GlobalSig.true_op))
        }
      case _ => None
    }
  }

  /******* integers ********/

  object Int {
    object Less extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_less_rop.toInstOp }
    object LessEq extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_lesseq_rop.toInstOp }
    object Greater extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_greater_rop.toInstOp }
    object GreaterEq extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_greatereq_rop.toInstOp }
    object Plus extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_add_rop.toInstOp }
    object Minus extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_sub_rop.toInstOp }
    object Mult extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_mult_rop.toInstOp }
    object Div extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_pdiv_rop.toInstOp }
    object Mod extends BinaryOperatorAp { lazy val op: Expr = GlobalSig.int_pmod_rop.toInstOp }
    /** absolute value */
    object Abs extends UnaryOperatorAp { lazy val op: Expr = GlobalSig.int_abs_rop.toInstOp }
    object UnaryMinus extends UnaryOperatorAp { lazy val op: Expr = GlobalSig.int_unary_sub_rop.toInstOp }
    /** successor i +1 */
    object PlusOne extends UnaryOperatorAp { lazy val op: Expr = GlobalSig.int_succ_rop.toInstOp }
    /** predecessor i -1 */
    object MinusOne extends UnaryOperatorAp { lazy val op: Expr = GlobalSig.int_pred_rop.toInstOp }
  }

  /******* natural numbers ********/

  object Nat {
    /** successor n +1 */
    object PlusOne extends UnaryOperatorAp { lazy val op: Expr = GlobalSig.nat_succ_rop.toInstOp }
    /** (partial) predecessor n -1 */
    object MinusOne extends UnaryOperatorAp { lazy val op: Expr = GlobalSig.nat_ppred_rop.toInstOp }
  }

  /******* strings ********/

  object String {
    /** the string constructor: character c in front of string s */
    object + extends BinaryOperatorAp {
      lazy val op: Expr =
        OpXovConstrs.makecachedop(Symbol("+"),
          Type.mkfuntype(List(GlobalSig.char_type, GlobalSig.string_type), GlobalSig.string_type)).toInstOp
    }
  }
}
