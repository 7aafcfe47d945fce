/*
 * Supplies the propositional sequent rules of predicate logic: axiom, false left, true right,
 * reflexivity right, and left and right rules for conjunction, disjunction, implication,
 * equivalence and negation. Apart from axiom, each rule only binds two things and hands them to
 * RuleGenerator: a predicate that picks the principal formula, and a premise builder that maps
 * that formula to a list of (left formulas, right formulas) pairs, one pair per premise. Every
 * rule offers four entry points: a test and a rule, each with and without a Rulearg. A rule call
 * receives the Testresult that its test produced, and a premise builder returning Nil closes the
 * goal.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.util.Primitive._
import kiv.proof.TreeConstrs.mkvtree

/**
 * The object declares no fields, so calls share nothing through it; what a rule yields depends
 * only on its arguments and on RuleGenerator.
 */
object PredRules {

  /******************************************************************************
  * Predicate logic rules.                                                      *
  ******************************************************************************/

/*********************************************************************************
* axiom rule                                                                     *
*********************************************************************************/

  def axiom_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    // Tests whether the goal is an axiom. Going by disjoint from Primitive, it answers Oktestres
    // when some formula occurs both in the antecedent and in the succedent, and Notestres
    // otherwise; for example A, B ⊢ B closes but A ⊢ B does not. goalinfo and devinfo are not
    // consulted.
    val ants = seq.ant
    val sucs = seq.suc
    if(!disjoint(ants, sucs)) Oktestres
    else Notestres
  }

  /**
   * The argument is ignored, so the axiom test gives the same answer with and without a Rulearg.
   */
  def axiom_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    axiom_test(seq, goalinfo, devinfo)

  /**
   * Builds the closed proof step without re-checking the sequent, so callers must only reach it
   * after axiom_test returned Oktestres. mkvtree receives Nil as the premise list, so the node has
   * no open subgoals. Both the rule name and the tree text are "axiom". arg is dropped in favour
   * of Emptyarg and Emptyrestarg, and testres is passed on unchanged.
   */
  def axiom_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    Ruleresult("axiom", mkvtree(seq, Nil, Text("axiom")), Refineredtype,
               Emptyarg, Emptyrestarg, testres)

  /**
   * Plain entry point: it gives the same result as the argument variant, fed with Emptyarg.
   */
  def axiom_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
    axiom_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  // Yields no premises: the rule closes the goal
  def any_axiom_rule(phi : Expr) : List[(List[Expr], List[Expr])] = Nil



/*********************************************************************************
* false left rule                                                                *
*********************************************************************************/

  def false_left_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    // Selects a left formula satisfying falsep. It is paired with any_axiom_rule, which yields no
    // premises, so a goal with false among its antecedents is closed outright.
    RuleGenerator.gany_left_test((x : Expr) => x.falsep)(x0, x1, x2)
  def false_left_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_left_rule("false left", (x : Expr) => x.falsep, any_axiom_rule)(x0, x1, x2, x3)
  def false_left_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_left_test_arg((x : Expr) => x.falsep)(x0, x1, x2, x3)
  /**
   * Unlike the other three entry points, the argument variant gets no predicate and no side, only
   * the rule name and the premise builder. The same call shape serves both left and right rules
   * throughout this object.
   */
  def false_left_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("false left", any_axiom_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* true right rule                                                                *
*********************************************************************************/

 def true_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
   // Mirror of false left on the succedent: a true formula on the right closes the goal, again
   // through the empty premise list of any_axiom_rule.
   RuleGenerator.gany_right_test((x : Expr) => x.truep)(x0, x1, x2)
 def true_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
   RuleGenerator.gany_right_rule("true right", (x : Expr) => x.truep, any_axiom_rule)(x0, x1, x2, x3)
 def true_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
   RuleGenerator.gany_right_test_arg((x : Expr) => x.truep)(x0, x1, x2, x3)
 def true_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
   RuleGenerator.gany_rule_arg("true right", any_axiom_rule)(x0, x1, x2, x3, x4)

/*********************************************************************************
* reflexivity right rule                                                         *
*********************************************************************************/

 def reflp(phi : Expr) : Boolean = phi.eqp && phi.term1 ==  phi.term2

  // reflp accepts only equations whose two sides are equal by ==, and && stops before term1 and
  // term2 are read on non-equations. For example, x = x on the right closes the goal, while x = y
  // or a formula that is not an equation is not selected.
  def refl_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_right_test(reflp)(x0, x1, x2)
  def refl_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_right_rule("reflexivity right", reflp, any_axiom_rule)(x0, x1, x2, x3)
  def refl_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_right_test_arg(reflp)(x0, x1, x2, x3)
  def refl_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("reflexivity right", any_axiom_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* conjunction left rule                                                          *
*********************************************************************************/

  def any_con_left_rule(phi : Expr) : List[(List[Expr], List[Expr])] = List((List(phi.fma1, phi.fma2), Nil))

  // For phi with fma1 = A and fma2 = B, any_con_left_rule returns a single pair, so the goal gets
  // one premise that adds both A and B on the left.
  def con_left_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_left_test((x : Expr) => x.conp)(x0, x1, x2)
  def con_left_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_left_rule("conjunction left", (x : Expr) => x.conp, any_con_left_rule)(x0, x1, x2, x3)
  def con_left_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_left_test_arg((x : Expr) => x.conp)(x0, x1, x2, x3)
  def con_left_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("conjunction left", any_con_left_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* disjunction left rule                                                          *
*********************************************************************************/

  def any_dis_left_rule(phi : Expr) : List[(List[Expr], List[Expr])] =
    // Two pairs give two premises: one adds fma1 on the left, the other adds fma2. They are listed
    // in that order, so A ∨ B on the left yields a case for A and then a case for B.
    List((List(phi.fma1), Nil), (List(phi.fma2), Nil))

  def dis_left_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_left_test((x : Expr) => x.disp)(x0, x1, x2)
  def dis_left_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_left_rule("disjunction left", (x : Expr) => x.disp, any_dis_left_rule)(x0, x1, x2, x3)
  def dis_left_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_left_test_arg((x : Expr) => x.disp)(x0, x1, x2, x3)
  def dis_left_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("disjunction left", any_dis_left_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* implication left rule                                                          *
*********************************************************************************/

  def any_imp_left_rule(phi : Expr) : List[(List[Expr], List[Expr])] =
    // Implication left splits A → B into two premises. The first adds A (fma1) on the right, where
    // it must be proved, and the second adds B (fma2) on the left, where it may be used.
    List((Nil, List(phi.fma1)), (List(phi.fma2), Nil))

  def imp_left_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_left_test((x : Expr) => x.impp)(x0, x1, x2)
  def imp_left_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_left_rule("implication left", (x : Expr) => x.impp, any_imp_left_rule)(x0, x1, x2, x3)
  def imp_left_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_left_test_arg((x : Expr) => x.impp)(x0, x1, x2, x3)
  def imp_left_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("implication left", any_imp_left_rule)(x0, x1, x2, x3, x4)

/*********************************************************************************
* equivalence left rule                                                          *
*********************************************************************************/

  def any_equiv_left_rule(phi : Expr) : List[(List[Expr], List[Expr])]  =
    // For A ↔ B, the first premise assumes both parts on the left and the second puts both on the
    // right. This covers the case where A and B are both true and the case where both are false.
    List((List(phi.fma1, phi.fma2), Nil), (Nil, List(phi.fma1, phi.fma2)))

  def equiv_left_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_left_test((x : Expr) => x.equivp)(x0, x1, x2)
  def equiv_left_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_left_rule("equivalence left", (x : Expr) => x.equivp, any_equiv_left_rule)(x0, x1, x2, x3)
  def equiv_left_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_left_test_arg((x : Expr) => x.equivp)(x0, x1, x2, x3)
  def equiv_left_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("equivalence left", any_equiv_left_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* negation left rule                                                             *
*********************************************************************************/

  def any_neg_left_rule(phi : Expr) : List[(List[Expr], List[Expr])]  = List((Nil, List(phi.fma)))

  // Negation left moves the negated formula fma to the other side: from ¬A on the left, the single
  // premise adds A on the right.
  def neg_left_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_left_test((x : Expr) => x.negp)(x0, x1, x2)
  def neg_left_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_left_rule("negation left", (x : Expr) => x.negp, any_neg_left_rule)(x0, x1, x2, x3)
  def neg_left_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_left_test_arg((x : Expr) => x.negp)(x0, x1, x2, x3)
  def neg_left_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("negation left", any_neg_left_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* conjunction right rule                                                         *
*********************************************************************************/

  def any_con_right_rule(phi : Expr) : List[(List[Expr], List[Expr])]  =
    // Conjunction right needs each part proved separately: A ∧ B on the right gives two premises,
    // one adding A and one adding B on the right.
    List((Nil, List(phi.fma1)), (Nil, List(phi.fma2)))

  def con_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_right_test((x : Expr) => x.conp)(x0, x1, x2)
  def con_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_right_rule("conjunction right", (x : Expr) => x.conp, any_con_right_rule)(x0, x1, x2, x3)
  def con_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_right_test_arg((x : Expr) => x.conp)(x0, x1, x2, x3)
  def con_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("conjunction right", any_con_right_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* disjunction right rule                                                         *
*********************************************************************************/

  def any_dis_right_rule(phi : Expr) : List[(List[Expr], List[Expr])]  = List((Nil, List(phi.fma1, phi.fma2)))

  // Disjunction right keeps a single premise and adds both fma1 and fma2 on the right, since
  // proving either of them suffices.
  def dis_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_right_test((x : Expr) => x.disp)(x0, x1, x2)
  def dis_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_right_rule("disjunction right", (x : Expr) => x.disp, any_dis_right_rule)(x0, x1, x2, x3)
  def dis_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_right_test_arg((x : Expr) => x.disp)(x0, x1, x2, x3)
  def dis_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("disjunction right", any_dis_right_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* implication right rule                                                         *
*********************************************************************************/

  def any_imp_right_rule(phi : Expr) : List[(List[Expr], List[Expr])]  = List((List(phi.fma1), List(phi.fma2)))

  // Implication right gives one premise: for A → B, A is added on the left as an assumption and B
  // is added on the right as the goal.
  def imp_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_right_test((x : Expr) => x.impp)(x0, x1, x2)
  def imp_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_right_rule("implication right", (x : Expr) => x.impp, any_imp_right_rule)(x0, x1, x2, x3)
  def imp_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_right_test_arg((x : Expr) => x.impp)(x0, x1, x2, x3)
  def imp_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("implication right", any_imp_right_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* equivalence right rule                                                         *
*********************************************************************************/

  def any_equiv_right_rule(phi : Expr) : List[(List[Expr], List[Expr])]  =
    // Equivalence right proves both directions. Premise one adds fma1 on the left and fma2 on the
    // right, and premise two swaps them, i.e. A ⊢ B and then B ⊢ A.
    List((List(phi.fma1), List(phi.fma2)), (List(phi.fma2), List(phi.fma1)))

  def equiv_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_right_test((x : Expr) => x.equivp)(x0, x1, x2)
  def equiv_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_right_rule("equivalence right", (x : Expr) => x.equivp, any_equiv_right_rule)(x0, x1, x2, x3)
  def equiv_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_right_test_arg((x : Expr) => x.equivp)(x0, x1, x2, x3)
  def equiv_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("equivalence right", any_equiv_right_rule)(x0, x1, x2, x3, x4)


/*********************************************************************************
* negation right rule                                                            *
*********************************************************************************/

  def any_neg_right_rule(phi : Expr) : List[(List[Expr], List[Expr])]  =  List((List(phi.fma), Nil))

  // Negation right adds fma on the left: ¬A on the right leads to one premise with A as an
  // assumption.
  def neg_right_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    RuleGenerator.gany_right_test((x : Expr) => x.negp)(x0, x1, x2)
  def neg_right_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
    RuleGenerator.gany_right_rule("negation right", (x : Expr) => x.negp, any_neg_right_rule)(x0, x1, x2, x3)
  def neg_right_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    RuleGenerator.gany_right_test_arg((x : Expr) => x.negp)(x0, x1, x2, x3)
  // Uses the same rule name string as neg_right_rule, so both entry points label the step
  // identically, as every rule pair in this object does.
  def neg_right_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
    RuleGenerator.gany_rule_arg("negation right", any_neg_right_rule)(x0, x1, x2, x3, x4)

}
