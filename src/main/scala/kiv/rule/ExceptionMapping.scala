package kiv.rule

import kiv.expr.{DefaultExceptionSpecification, Expr, ExceptionSpecification, FormulaFct, Op, OpExceptionSpecification}
import kiv.util.Primitive

object ExceptionMapping {
  import kiv.util.ScalaExtensions._

  /** Given a list of ExceptionSpecification, splits it into a list of
    * DefaultExceptionSpecification and a list of OpExceptionSpecification. */
  def splitExceptionTypes
  (exceptions : List[ExceptionSpecification]) :
  (List[DefaultExceptionSpecification], List[OpExceptionSpecification]) = {
    // Anything that is neither a default nor an op specification is dropped from the second list.
    val (defaults, rest) = exceptions.partitionType[DefaultExceptionSpecification]
    (defaults, rest.filterType[OpExceptionSpecification])
  }

  /** Given two sets of exception specifications, checks which exceptions in one
    * spec matches with one exception in the other spec.
    *
    * @param exceptions0 : List[OpExceptionSpecification] -- left to right mapping
    * @param exceptions1 : List[OpExceptionSpecification] -- right to left
    * @return List[(OpExceptionSpecification, OpExceptionSpecification)] -- a list of exceptions from exceptions0 mapped to their partner in exceptions1
    */
  def mapOpExceptions
  (exceptions0 : List[OpExceptionSpecification], exceptions1 : List[OpExceptionSpecification]) :
  List[(OpExceptionSpecification, OpExceptionSpecification)] = {
    // Only the first spec in exceptions1 with the same op is taken. Specs in exceptions0 without a
    // partner are dropped, and duplicate ops in exceptions0 all pair with that same partner.
    for (
      exc0 <- exceptions0;
      optMatchingExc1 = exceptions1.find(_.op == exc0.op);
      // Filter by existence of matching exception
      if optMatchingExc1.isDefined
    ) yield (exc0, optMatchingExc1.get)
  }

  /** Returns, for each lemma_exception, the implication from its formula to the formula of the goal_exception
  with the same op. The ops are taken from the lemma_exceptions. */
  def getMatchingImpExceptions(matching_exceptions : List[ExceptionSpecification], goal_exceptions : List[ExceptionSpecification]) : List[ExceptionSpecification] = {
    (for (x <- matching_exceptions) yield {val op_lemma = x.asInstanceOf[OpExceptionSpecification].op; val expr_lemma = x.fma;
                                           val fitting_goal_exceptions = goal_exceptions.filter({case OpExceptionSpecification(op_goal, _) => op_goal == op_lemma; case _ : DefaultExceptionSpecification => false;});
                                           // Fails if x is a DefaultExceptionSpecification (cast)
                                           // or if no goal exception has the same op (head).
                                           // Callers must pass only op exceptions that have a
                                           // partner in goal_exceptions. If several goal
                                           // exceptions share the op, only the first is used.
                                           OpExceptionSpecification(op_lemma, FormulaFct.mk_t_f_imp(expr_lemma, fitting_goal_exceptions.head.fma))})
  }

  /** Returns the goal_exceptions whose op does not occur in the lemma_exceptions, together with the
    * default exceptions of the goal.
    *
    * goal_exceptions: The exceptions of the goal.
    * lemma_exceptions: The exceptions considered in the lemma.
    * */
  def getRemainingExceptions(lemma_exceptions : List[ExceptionSpecification], goal_exceptions : List[ExceptionSpecification]) : List[ExceptionSpecification] = {
    // Defaults of the goal are always kept. An op exception is dropped if any lemma op exception
    // has the same op, and an empty lemma list keeps every goal exception.
    val remaining_exceptions = goal_exceptions.filter({
      case OpExceptionSpecification(op_outer, _) =>
        lemma_exceptions.forall(
          { case OpExceptionSpecification(op_inner, _) => op_inner != op_outer;
          case _ : DefaultExceptionSpecification => true; }
        );
      case _ : DefaultExceptionSpecification => true;
    });
    remaining_exceptions
  }

  /**
   * The formulas of getRemainingExceptions, in the same order.
   */
  def getRemainingExceptionsExprs(lemma_exceptions : List[ExceptionSpecification], goal_exceptions : List[ExceptionSpecification]) : List[Expr] = {
    getRemainingExceptions(lemma_exceptions, goal_exceptions).map(x => x.fma)
  }

  /** Partitions the list of exceptions in two lists. the first list contains the exceptions which have a matching
    * partner in the second input list (identified by OpException.ops), the second list contains the remaining
    * exceptions, including the default exceptions. */
  def partitionMatchingExceptions(to_be_partitioned : List[ExceptionSpecification], matching_goal : List[ExceptionSpecification]) :
  (List[ExceptionSpecification], List[ExceptionSpecification]) = {
    // Defaults always go to the second list, as do op exceptions whose op has no op spec in
    // matching_goal.
    to_be_partitioned.partition({case OpExceptionSpecification(ex1_op, _) =>
      matching_goal.exists({case OpExceptionSpecification(ex2_op, _) => ex2_op == ex1_op; case _ : DefaultExceptionSpecification => false;});
                         case _ : DefaultExceptionSpecification => false})
  }

  /**
   * For two sets of exceptions E1 and E2, calculates the set of formulas
   * { E1(a) <-> E2(a) | a in combined exceptions for E1 and E2 } \cup
   * { E1(a) -> E2(_) | a in remaining E1 exceptions } \cup
   * { E2(a) -> E1(_) | a in remaining E2 exceptions }
   */
  def equalExceptionsContractCall(ex0 : List[ExceptionSpecification], ex1 : List[ExceptionSpecification]) : List[Expr] = {
    // Partition in both directions. Each ._2 holds that side's unmatched op exceptions plus its
    // defaults.
    val match_ex0_to_ex1 = partitionMatchingExceptions(ex0, ex1)
    val match_ex1_to_ex0 = partitionMatchingExceptions(ex1, ex0)

    // 1. Create list of equivalences for all matching exceptions
    val matchingequivalences = match_ex0_to_ex1._1.foldLeft(List()  : List[Expr]) ((equivs : List[Expr], exception_ex0 : ExceptionSpecification) =>
    {val ex0_op = exception_ex0.asInstanceOf[OpExceptionSpecification].op; val ex0_expr = exception_ex0.fma; val fitting_ex1_exceptions = ex1.filter({case OpExceptionSpecification(ex1_op, _) => ex0_op == ex1_op; case _ : DefaultExceptionSpecification => false;});
    // head cannot fail here because the partition kept only ex0 exceptions with a partner. If ex1
    // repeats the op, only its first entry is used. The prepend reverses the order of ex0.
    FormulaFct.mk_t_f_con(FormulaFct.mk_t_f_imp(ex0_expr, fitting_ex1_exceptions.head.fma),
                       FormulaFct.mk_t_f_imp(fitting_ex1_exceptions.head.fma, ex0_expr)) :: equivs})

    // 2. Collect default exception for both sides
    val default_expr_ex0 = ex0.filter({case DefaultExceptionSpecification(expr) => true; case _ => false;}).head.fma
    // head requires at least one DefaultExceptionSpecification on each side. It throws on an empty
    // result, and only the first default is used.
    val default_expr_ex1 = ex1.filter({case DefaultExceptionSpecification(expr) => true; case _ => false;}).head.fma

    // 3. For all remaining exceptions put their implication to the other side's default exception.
    val imps_ex0_default = match_ex1_to_ex0._2.foldLeft(List() : List[Expr])((imps, exception_ex1) => FormulaFct.mk_t_f_imp(exception_ex1.fma, default_expr_ex0) :: imps)
    // The unmatched part also holds each side's default, so this yields default_ex0 ->
    // default_ex1, and the line above yields default_ex1 -> default_ex0. That makes the two
    // defaults equivalent without a separate step.
    val imps_ex1_default = match_ex0_to_ex1._2.foldLeft(List() : List[Expr])((imps, exception_ex0) => FormulaFct.mk_t_f_imp(exception_ex0.fma, default_expr_ex1) :: imps)

    // 4. Collect new exceptions from all partitions
    matchingequivalences ::: imps_ex1_default ::: imps_ex0_default
  }

  /**
   * For two sets of exceptions E1 and E2, calculates the set of formulas
   * { (E1 & E2)(a) | a in combined exceptions for E1 and E2} \cup { E(a) & E2(a') | a in remaining E1 exceptions, a' is default } \cup
   * { E(a) & E1(a') | a in remaining E2 exceptions, a' is default } \cup { E1(_) & E2(_) }
   */
  def conExceptionsContractCall(ex0 : List[ExceptionSpecification], ex1 : List[ExceptionSpecification]) : List[ExceptionSpecification] = {
    val match_ex0_to_ex1 = partitionMatchingExceptions(ex0, ex1)
    val match_ex1_to_ex0 = partitionMatchingExceptions(ex1, ex0)

    // 1. Create list of conjunctions for all matching exceptions
    val matchingcons = match_ex0_to_ex1._1.foldLeft(List()  : List[ExceptionSpecification]) ((cons : List[ExceptionSpecification], exception_ex0 : ExceptionSpecification) =>
    {val ex0_op = exception_ex0.asInstanceOf[OpExceptionSpecification].op; val ex0_expr = exception_ex0.fma; val fitting_ex1_exceptions = ex1.filter({case OpExceptionSpecification(ex1_op, _) => ex0_op == ex1_op; case _ : DefaultExceptionSpecification => false;});
    OpExceptionSpecification(ex0_op, FormulaFct.mk_t_f_con(fitting_ex1_exceptions.head.fma, ex0_expr)) :: cons})

    // 2. Collect default exception for both sides
    val default_expr_ex0 = ex0.filter({case DefaultExceptionSpecification(expr) => true; case _ => false;}).head.fma
    val default_expr_ex1 = ex1.filter({case DefaultExceptionSpecification(expr) => true; case _ => false;}).head.fma

    // 3. For all remaining exceptions put their internal conjunction with the other side's default exception.
    val cons_ex0_default = match_ex1_to_ex0._2.filter({case OpExceptionSpecification(_, _) => true; case _ => false;}).foldLeft(List() : List[ExceptionSpecification])((cons, exception_ex1) => OpExceptionSpecification(exception_ex1.asInstanceOf[OpExceptionSpecification].op, FormulaFct.mk_t_f_con(exception_ex1.fma, default_expr_ex0)) :: cons)
    val cons_ex1_default = match_ex0_to_ex1._2.filter({case OpExceptionSpecification(_, _) => true; case _ => false;}).foldLeft(List() : List[ExceptionSpecification])((cons, exception_ex0) => OpExceptionSpecification(exception_ex0.asInstanceOf[OpExceptionSpecification].op, FormulaFct.mk_t_f_con(exception_ex0.fma, default_expr_ex1)) :: cons)

    // 4. Conjunction of default cases
    val default_case_con = DefaultExceptionSpecification(FormulaFct.mk_t_f_con(default_expr_ex0, default_expr_ex1))

    // 5. Collect new exceptions from all partitions
    matchingcons ::: cons_ex1_default ::: cons_ex0_default ::: default_case_con :: List()
  }

  /**
   * For two sets of exceptions E1 and E2, calculates the set of formulas
   * { (E1 v E2)(a) | a in combined exceptions for E1 and E2} \cup { E(a) v E2(a') | a in remaining E1 exceptions, a' is default }\cup
   * { E(a) v E1(a') | a in remaining E2 exceptions, a' is default } \cup { E1(_) v E2(_) }
   */
  def disExceptionsContractCall(ex0 : List[ExceptionSpecification], ex1 : List[ExceptionSpecification]) : List[ExceptionSpecification] = {
    val match_ex0_to_ex1 = partitionMatchingExceptions(ex0, ex1)
    val match_ex1_to_ex0 = partitionMatchingExceptions(ex1, ex0)

    // 1. Create list of disjunctions for all matching exceptions
    val matchingcons = match_ex0_to_ex1._1.foldLeft(List()  : List[ExceptionSpecification]) ((cons : List[ExceptionSpecification], exception_ex0 : ExceptionSpecification) =>
    {val ex0_op = exception_ex0.asInstanceOf[OpExceptionSpecification].op; val ex0_expr = exception_ex0.fma; val fitting_ex1_exceptions = ex1.filter({case OpExceptionSpecification(ex1_op, _) => ex0_op == ex1_op; case _ : DefaultExceptionSpecification => false;});
    OpExceptionSpecification(ex0_op, FormulaFct.mk_t_f_dis(fitting_ex1_exceptions.head.fma, ex0_expr)) :: cons})

    // 2. Collect default exception for both sides
    val default_expr_ex0 = ex0.filter({case DefaultExceptionSpecification(expr) => true; case _ => false;}).head.fma
    val default_expr_ex1 = ex1.filter({case DefaultExceptionSpecification(expr) => true; case _ => false;}).head.fma

    // 3. For all remaining exceptions put their internal disjunction with the other side's default exception.
    val cons_ex0_default = match_ex1_to_ex0._2.filter({case OpExceptionSpecification(_, _) => true; case _ => false;}).foldLeft(List() : List[ExceptionSpecification])((cons, exception_ex1) => OpExceptionSpecification(exception_ex1.asInstanceOf[OpExceptionSpecification].op, FormulaFct.mk_t_f_dis(exception_ex1.fma, default_expr_ex0)) :: cons)
    val cons_ex1_default = match_ex0_to_ex1._2.filter({case OpExceptionSpecification(_, _) => true; case _ => false;}).foldLeft(List() : List[ExceptionSpecification])((cons, exception_ex0) => OpExceptionSpecification(exception_ex0.asInstanceOf[OpExceptionSpecification].op, FormulaFct.mk_t_f_dis(exception_ex0.fma, default_expr_ex1)) :: cons)

    // 4. Disjunction of default cases
    val default_case_dis = DefaultExceptionSpecification(FormulaFct.mk_t_f_dis(default_expr_ex0, default_expr_ex1))

    // 5. Collect new exceptions from all partitions
    matchingcons ::: cons_ex1_default ::: cons_ex0_default ::: default_case_dis :: List()
  }
}

case class ExceptionsContractExecute(exceptions_phi : List[ExceptionSpecification], exceptions_psi : List[ExceptionSpecification]) {
  val (default_exceptions_phi, op_exceptions_phi) = ExceptionMapping.splitExceptionTypes(exceptions_phi)
  val (default_exceptions_psi, op_exceptions_psi) = ExceptionMapping.splitExceptionTypes(exceptions_psi)
  assert(default_exceptions_phi.length == 1 && default_exceptions_psi.length == 1, "Exception specifications in ExceptionsContractExecute must contain exactly one DefaultExceptionSpecification.")

  /**
   * This relies on the assert above. With assertions disabled, a list of any other length fails
   * here with a MatchError instead.
   */
  val List(DefaultExceptionSpecification(default_fma_phi)) = default_exceptions_phi
  val List(DefaultExceptionSpecification(default_fma_psi)) = default_exceptions_psi

  val op_exceptions_phi_to_psi = ExceptionMapping.mapOpExceptions(op_exceptions_phi, op_exceptions_psi)

  val mapped_exceptions_phi = Primitive.fsts(op_exceptions_phi_to_psi)
  /**
   * The phi op specs left after removing those that found a psi partner.
   */
  val unmapped_exceptions_phi = Primitive.detdifference(op_exceptions_phi, mapped_exceptions_phi)

  val mapped_exceptions_psi = Primitive.snds(op_exceptions_phi_to_psi)
  /**
   * The psi specs that were never chosen as a partner. If psi repeats an op, only the first entry
   * is chosen, so later entries with that op stay here.
   */
  val unmapped_exceptions_psi = Primitive.detdifference(op_exceptions_psi, mapped_exceptions_psi)

  // Mapped, unmapped and default exception specifications combined
  def exceptionSpecsExecute : List[ExceptionSpecification] = {
    // Precedence parses this as (mapped ++ unmapped) :+ default, so the single default always
    // comes last.
    makeMappedOpExceptionSpecsExecute ++ makeUnmappedOpExceptionSpecsExecute :+ makeDefaultExceptionSpecsExecute
  }

  private def makeMappedOpExceptionSpecsExecute : List[OpExceptionSpecification] = {
    for (
      (specPhi, specPsi) <- op_exceptions_phi_to_psi
    ) yield OpExceptionSpecification(specPhi.op, FormulaFct.mk_t_f_imp(specPhi.fma, specPsi.fma))
  }

  /**
   * An op that psi lists and phi does not falls under phi's default condition (as in
   * matchingExceptionCondition), so phi's default must imply psi's condition for that op.
   */
  private def makeUnmappedOpExceptionSpecsExecute : List[OpExceptionSpecification] = {
    for (
      specPsi <- unmapped_exceptions_psi
    ) yield OpExceptionSpecification(specPsi.op, FormulaFct.mk_t_f_imp(default_fma_phi, specPsi.fma))
  }

  private def makeDefaultExceptionSpecsExecute : DefaultExceptionSpecification = {
    // An op that phi raises and psi does not list lands in psi's default. Example: phi {A: a,
    // default: d} and psi {B: b, default: e} give B: d -> b and default: (a ∨ d) -> e.
    val unmapped_phi_disj = FormulaFct.mk_t_f_disjunction(unmapped_exceptions_phi.map({case (spec) => spec.fma}) :+ default_fma_phi)
    DefaultExceptionSpecification(FormulaFct.mk_t_f_imp(unmapped_phi_disj, default_fma_psi))
  }

  def matchingExceptionConditionPhi(op : Op) : Expr =
    matchingExceptionCondition(op, op_exceptions_phi, default_fma_phi)

  def matchingExceptionConditionPsi(op : Op) : Expr =
    matchingExceptionCondition(op, op_exceptions_psi, default_fma_psi)

  private def matchingExceptionCondition(op : Op, opExcs : List[OpExceptionSpecification], defaultCond : Expr) : Expr = {
    // The first spec with the op wins. An op with no spec uses the side's default condition.
    val matching_excs = opExcs.find({case s => s.op == op}).map({case s => s.fma})
    matching_excs.getOrElse(defaultCond)
  }
}
