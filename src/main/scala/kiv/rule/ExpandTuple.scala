/*
 * Implements a proof rule that rewrites a sequent by replacing one tuple equation with an equation
 * built by mk_con_equation from the two sides' term lists. The test functions only check that a
 * suitable equation occurs among the sequent's atomic expressions. The rule variant without an
 * argument picks one such equation and passes it on as an Fmaarg. The argument variant performs
 * the substitution in every formula, including inside programs, and records a single premise.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.rewrite.Simpllist
import kiv.util.Basicfuns._
import kiv.gui.{IOFunctions, OutputFunctions}

object ExpandTuple {

  def expand_tuple_test(seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult = {
    val atxprs = seq.atexprs_of_seq(true)
    if(atxprs.exists(_.is_tupleeq)) Oktestres else Notestres
  }

  def expand_tuple_test_arg(seq : Seq, info : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
     if(arg.thefma.is_tupleeq &&
      seq.atexprs_of_seq(true).contains(arg.thefma)) Oktestres else Notestres

  def expand_tuple_rule(seq : Seq, info : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult =
  {	val tupeqs = seq.atexprs_of_seq(true).filter(_.is_tupleeq)
  // With no tuple equation there is nothing to expand, so the rule gives up here.
  if (tupeqs.isEmpty) fail
  // with several tuple equations the user chooses one
  val tupeq = if (tupeqs.tail.isEmpty) tupeqs.head
  else {val expand_strings = IOFunctions.format_buttons(tupeqs)
  val titlestring  = "Select the tuple to expand."
  val (pos,rest)   = OutputFunctions.print_buttonlist ("Expand Tuple", titlestring, expand_strings)
  // Button positions are 1-based, so choosing the second button gives pos 2 and list index 1.
  tupeqs(pos-1)}
    expand_tuple_rule_arg(seq,info,testres,devinfo,Fmaarg(tupeq))
  }

  def expand_tuple_rule_arg(seq : Seq, info : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    val tupeq = arg.thefma
    val coneq = Exprfuns.mk_con_equation(tupeq.term1.termlist,tupeq.term2.termlist)
    // Substitution returns a pair, and only its first part, the rewritten formula, is kept, for
    // antecedent and succedent alike.
    val prem = Seq(seq.ant.map(_.subst_term_even_in_prog(tupeq,coneq,Simpllist.null_acilist)._1),
                   seq.suc.map(_.subst_term_even_in_prog(tupeq,coneq,Simpllist.null_acilist)._1))
    val tree = TreeConstrs.mkvtree(seq,List(prem),Text("expand tuple"))
    Ruleresult("expand tuple",tree,Refineredtype,arg,Emptyrestarg,testres)
  }

}
