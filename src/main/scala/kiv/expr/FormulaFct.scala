package kiv.expr

import kiv.prog._
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.util.Basicfuns.fail
import kiv.expr.FormulaPattern.{Con, Dis, Eq, Equiv, Imp, Ite, Neg}

/**
 * Functions on formulas: conjunctions and disjunctions of lists, the mk_t_f_ constructors (which
 * simplify away true and false), and helpers for induction and the leading statement of programs.
 */
object FormulaFct {

  /**
   * Set by leading_seq_stm when the leading statement was found inside the body of a try; the
   * caller resets it before the search.
   */
  val leadingstmInTry: scala.util.DynamicVariable[Boolean] = new scala.util.DynamicVariable[Boolean](false)

  /******* conjunctions and disjunctions of lists ********/

  /** Right-nested conjunction with type check; the empty list gives true. */
  def mk_conjunction(fmas: List[Expr]): Expr =
    if (fmas.isEmpty) GlobalSig.true_op
    else fmas.init.foldRight(fmas.last)((fma, rest) => Exprfuns.mkcon(fma, rest))

  /** Right-nested disjunction with type check; the empty list gives false. */
  def mk_disjunction(fmas: List[Expr]): Expr =
    if (fmas.isEmpty) GlobalSig.false_op
    else fmas.init.foldRight(fmas.last)((fma, rest) => Exprfuns.mkdis(fma, rest))

  /** Right-nested conjunction of a non-empty list, without type check. */
  def mkrawconjunction_h(fmas: List[Expr]): Expr =
    if (fmas.tail.isEmpty) fmas.head
    else Con(fmas.head, mkrawconjunction_h(fmas.tail))

  /** Right-nested conjunction without type check; the empty list gives true. */
  def mkrawconjunction(fmas: List[Expr]): Expr =
    if (fmas.isEmpty) GlobalSig.true_op else mkrawconjunction_h(fmas)

  def mkrawdisjunction_h(fmas: List[Expr]): Expr =
    if (fmas.tail.isEmpty) fmas.head
    else Dis(fmas.head, mkrawdisjunction_h(fmas.tail))

  /** Right-nested disjunction without type check; the empty list gives false. */
  def mkrawdisjunction(fmas: List[Expr]): Expr =
    if (fmas.isEmpty) GlobalSig.false_op else mkrawdisjunction_h(fmas)

  /** The equations x1 = y1, x2 = y2, ... of two lists of the same length (equivalences for formulas). */
  def mk_equation(xs: List[Expr], ys: List[Expr]): List[Expr] =
    if (xs.length != ys.length) throw kiv.util.Typeerror(List("mk_equation: lists of different length"))
    else xs.lazyZip(ys).map((x, y) => Exprfuns.mkeq(x, y))

  /******* constructors that simplify true and false ********/

  def mk_t_f_neg(fma: Expr): Expr =
    if (fma.truep) GlobalSig.false_op
    else if (fma.falsep) GlobalSig.true_op
    else fma match {
      case Neg(fma1) => fma1
      case _ => Neg(fma)
    }

  /** Negation of an expression or of a program application. */
  def mk_t_f_anyneg(pexpr: PExpr): PExpr =
    if (pexpr.exprp) mk_t_f_neg(pexpr.toExpr)
    else pexpr match {
      case PAp(f, List(arg)) if f == GlobalSig.not_op => arg
      case _ => ExprConstrs.AnyAp(GlobalSig.not_op, List(pexpr))
    }

  def mk_t_f_con(fma1: Expr, fma2: Expr): Expr =
    if (fma1.truep) fma2
    else if (fma2.truep) fma1
    else if (fma1.falsep) fma1
    else if (fma2.falsep) fma2
    else Con(fma1, fma2)

  def mk_t_f_dis(fma1: Expr, fma2: Expr): Expr =
    if (fma1.falsep) fma2
    else if (fma2.falsep) fma1
    else if (fma1.truep) fma1
    else if (fma2.truep) fma2
    else Dis(fma1, fma2)

  def mk_t_f_imp(fma1: Expr, fma2: Expr): Expr =
    if (fma1.truep) fma2
    else if (fma1.falsep) GlobalSig.true_op
    else if (fma2.truep) fma2
    else if (fma2.falsep) mk_t_f_neg(fma1)
    else Imp(fma1, fma2)

  def mk_t_f_equiv(fma1: Expr, fma2: Expr): Expr =
    if (fma1.truep) fma2
    else if (fma2.truep) fma1
    else if (fma1.falsep) mk_t_f_neg(fma2)
    else if (fma2.falsep) mk_t_f_neg(fma1)
    else Equiv(fma1, fma2)

  /** if-then-else: a true or false test selects a branch, equal branches need no test. */
  def mk_t_f_ite(test: Expr, thn: Expr, els: Expr): Expr =
    if (test.truep) thn
    else if (test.falsep) els
    else if (thn == els) thn
    else if (thn.typ == GlobalSig.bool_type) {
      if (thn.truep && els.falsep) test
      else if (thn.falsep && els.truep) mk_t_f_neg(test)
      else if (thn.truep) mk_t_f_dis(test, els)
      else if (els.falsep) mk_t_f_con(test, thn)
      else if (thn.falsep) mk_t_f_con(mk_t_f_neg(test), els)
      else if (els.truep) mk_t_f_imp(test, thn)
      else Ite(test, thn, els)
    }
    else Ite(test, thn, els)

  /** Conjunction of a list: true conjuncts are dropped, a false one makes the result false. */
  def mk_t_f_conjunction(fmas: List[Expr]): Expr = {
    val fmas1 = fmas.filterNot(_.truep)
    if (fmas1.exists(_.falsep)) GlobalSig.false_op
    else mkrawconjunction(fmas1)
  }

  /** Disjunction of a list: false disjuncts are dropped, a true one makes the result true. */
  def mk_t_f_disjunction(fmas: List[Expr]): Expr = {
    val fmas1 = fmas.filterNot(_.falsep)
    if (fmas1.exists(_.truep)) GlobalSig.true_op
    else mkrawdisjunction(fmas1)
  }

  /** Universal quantification; no variables or a true or false body give the body. */
  def mk_t_f_all(vl: List[Xov], fma: Expr): Expr =
    if (vl.isEmpty || fma.truep || fma.falsep) fma
    else All(vl, fma)

  def mk_t_f_ex(vl: List[Xov], fma: Expr): Expr =
    if (vl.isEmpty || fma.truep || fma.falsep) fma
    else Ex(vl, fma)

  /******* constructors that simplify some more ********/

  /** Like mk_t_f_all, but only the variables free in fma are quantified. */
  def mk_t_f_all_simp(vl: List[Xov], fma: Expr): Expr = {
    val free = fma.free
    mk_t_f_all(vl.filter(free.contains(_)), fma)
  }

  /** Like mk_t_f_ex, but only the variables free in fma are quantified. */
  def mk_t_f_ex_simp(vl: List[Xov], fma: Expr): Expr = {
    val free = fma.free
    mk_t_f_ex(vl.filter(free.contains(_)), fma)
  }

  /** Like mk_t_f_con, but also phi ∧ phi gives phi and phi ∧ ¬phi gives false. */
  def mk_t_f_con_simp(fma1: Expr, fma2: Expr): Expr =
    if (fma1 == fma2) fma1
    else if (fma1 == mk_t_f_neg(fma2) || fma2 == mk_t_f_neg(fma1)) GlobalSig.false_op
    else mk_t_f_con(fma1, fma2)

  /** Like mk_t_f_dis, but also phi ∨ phi gives phi and phi ∨ ¬phi gives true. */
  def mk_t_f_dis_simp(fma1: Expr, fma2: Expr): Expr =
    if (fma1 == fma2) fma1
    else if (fma1 == mk_t_f_neg(fma2) || fma2 == mk_t_f_neg(fma1)) GlobalSig.true_op
    else mk_t_f_dis(fma1, fma2)

  /**
   * Like mk_t_f_conjunction, but conjuncts of conjunctions are flattened, duplicate conjuncts are
   * dropped and complementary ones give false.
   */
  def mk_t_f_conjunction_simp(fmas: List[Expr]): Expr = {
    val conjs = fmas.flatMap(_.split_conjunction).filterNot(_.truep).distinct
    if (conjs.exists(_.falsep) || conjs.exists(phi => conjs.contains(mk_t_f_neg(phi)))) GlobalSig.false_op
    else mkrawconjunction(conjs)
  }

  /******* lists of formulas ********/

  /** The elements of list whose position, counting from no, is not in posses. */
  def remove_posses[A](no: Int, list: List[A], posses: List[Int]): List[A] =
    list.zipWithIndex.collect { case (x, i) if !posses.contains(i + no) => x }

  /** The predicate logic formulas of a list. */
  def get_pl_fmas(fmas: List[Expr]): List[Expr] = fmas.filter(_.plfmap)

  /**
   * Abbreviations for printing: the formulas of fmas that occur in the given earlier formulas,
   * each with its name (the position in the earlier list).
   */
  def find_equal_fmas(fmas: List[Expr], oldfmas: List[Expr]): List[(Expr, String)] =
    fmas.flatMap { phi =>
      val pos = oldfmas.indexOf(phi)
      if (pos < 0) Nil else List((phi, "A" + (pos + 1)))
    }

  /** Each formula of fmas1 is almost equal to a formula of fmas2. */
  def almost_equal_subset_fmalist(fmas1: List[Expr], fmas2: List[Expr]): Boolean =
    fmas1.forall(phi => fmas2.exists(psi => phi.almost_equal_fma(psi)))

  /******* induction ********/

  /**
   * The position (from 1) of the induction hypothesis in the antecedent fmas, 0 if there is none.
   * It is found without the goal info: it is the last antecedent formula, if that is a VD induction
   * hypothesis (is_ind_hyp) or of the form (□) ∀ xs. less(...) → phi.
   */
  def find_ind_hyp_lazy(fmas: List[Expr]): Int =
    if (fmas.isEmpty) 0
    else {
      val last = fmas.last
      val hyp = if (last.pallp) last.fma else last
      if (last.is_ind_hyp || (hyp.allp && hyp.fma.impp && hyp.fma.fma1.app)) fmas.length else 0
    }

  /** A well-founded order exists for typ: it is one of the given types, or a tuple of such types. */
  def wftypep(typ: Type, wftypes: List[Type]): Boolean =
    wftypes.contains(typ) || (typ match {
      case Tupletype(tys) => tys.nonEmpty && tys.forall(wftypep(_, wftypes))
      case _ => false
    })

  /**
   * Possible induction terms: the variables of a well-founded type, then the applications of the
   * size functions to the variables of their argument type.
   */
  def get_good_indterms(allvars: List[Xov], prd_sorts: List[Type], size_fcts: List[NumOp]): List[Expr] = {
    val wfvars = allvars.filter(x => wftypep(x.typ, prd_sorts))
    val sizeterms = size_fcts.flatMap { f =>
      allvars.filter(x => f.typ.funtypep && f.typ.typelist == List(x.typ)).map(x => ExprConstrs.mkopap(f, List(x)))
    }
    wfvars ::: sizeterms
  }

  /**
   * The induction variables suggested for the formulas fmas: the free variables of a well-founded
   * type that are value arguments of a call of a declared procedure in a program formula, if there
   * are any, else all
   * free variables of a well-founded type.
   */
  def get_induction_variables(fmas: List[Expr], less_preds: List[NumOp], size_fcts: List[NumOp],
                              procdecls: List[Procdecl]): List[Expr] = {
    val freevars: List[Xov] = fmas.flatMap(_.free).distinct
    val prd_sorts = less_preds.map(_.argtypes.head)
    val candidates = freevars.filter(x => wftypep(x.typ, prd_sorts))
    val declprocs = procdecls.map(_.proc)
    val progfmas = fmas.map(phi => if (phi.negp) phi.fma else phi).filter(_.WPFmap)
    val callargs = progfmas.flatMap(_.prog.calls).filter(c => declprocs.contains(c.proc)).flatMap(c => c.apl.avalueparams)
    val incalls = candidates.filter(callargs.contains(_))
    if (incalls.nonEmpty) incalls else candidates
  }

  /******* values of variables ********/

  /**
   * The values given to the variables vars by the conjunction fma of equations x = t, appended to
   * acc; fails if a variable has no such equation (t must not contain x).
   */
  def get_values_for_vars(vars: List[Xov], fma: Expr, acc: List[Expr]): List[Expr] = {
    val eqs: List[Expr] = fma.split_conjunction
    def value_of(x: Xov): Expr =
      eqs.collectFirst[Expr] {
        case Eq(y, t) if y == x && !t.free.contains(x) => t
        case Eq(t, y) if y == x && !t.free.contains(x) => t
        case Equiv(y, t) if y == x && !t.free.contains(x) => t
        case Equiv(t, y) if y == x && !t.free.contains(x) => t
      } match {
        case Some(t) => t
        case None => fail
      }
    acc ::: vars.map(value_of)
  }

  /******* the leading statement of a program formula ********/

  /* the leading statement of prog and the rest of the sequence, if there is one */
  private def split_prog(prog: PExpr): (PExpr, Option[PExpr]) =
    if (prog.compp) {
      val (stm, optrest): (PExpr, Option[PExpr]) = split_prog(prog.prog1)
      val restprog: PExpr = optrest match {
        case Some(rest) => Comp(rest, prog.prog2)
        case None => prog.prog2
      }
      (stm, Some(restprog))
    }
    else (prog, None)

  /**
   * Splits the program formula into the leading statement of its program and the formula for the
   * rest (the postcondition if nothing is left). If the leading statement is an assignment x :=
   * call, the call is returned with x. With forbidden variables, x is renamed in the rest to a new
   * variable not among them, which is returned instead of x.
   */
  def split_leading_stm(wpfma: WPFma, optforbs: Option[List[Xov]] = None): (PExpr, Option[Xov], Expr) = {
    val (stm, optrest) = split_prog(wpfma.prog)
    val restfma: Expr = optrest match {
      case Some(rest) => wpfma.WPFma(rest, wpfma.fma, wpfma.exceptions)
      case None => wpfma.fma
    }
    val optcallasg: Option[Asg] =
      if (stm.parasgp) stm.assignlist1 match {
        case List(asg: Asg) if asg.term.anycallp => Some(asg)
        case _ => None
      }
      else None
    optcallasg match {
      case Some(asg) =>
        val x = asg.vari
        optforbs match {
          case None => (asg.term, Some(x), restfma)
          case Some(forbs) =>
            val y = DefNewSig.new_xov_list(List(x), List(x), forbs, true).head
            (asg.term, Some(y), restfma.replace(List(x), List(y), true))
        }
      case None => (stm, None, restfma)
    }
  }
}
