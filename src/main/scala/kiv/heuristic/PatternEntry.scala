/*
 * Models heuristic pattern entries as a sealed hierarchy. The base class makes every selector a
 * subclass does not override throw a Typeerror, so callers should test patternp or instpatternp
 * before reading fields. Pattern holds pattern formulas for antecedent and succedent, both needed
 * and forbidden, plus a rule name and a pattern rule argument. It can bind apply-lemma arguments
 * to real lemmas, replace its pattern variables by metavariables and print itself. PatternInstance
 * and InstPattern carry concrete formulas or a concrete rule argument instead.
 */
package kiv.heuristic

import kiv.command.Patterns
import kiv.expr.Expr
import kiv.expr.Xov
import kiv.fileio.GlobalFileDirNames
import kiv.lemmabase.Lemmabase
import kiv.lemmabase.LemmainfoList
import kiv.lemmabase.Speclemmabase
import kiv.lemmabase.SpeclemmabaseList
import kiv.mvmatch.PatApplyLemmaarg
import kiv.mvmatch.PatExpr
import kiv.mvmatch.PatRewritearg
import kiv.mvmatch.PatRulearg
import kiv.project.Unitname
import kiv.rule.Emptyarg
import kiv.rule.Rulearg
import kiv.util.Basicfuns._
import kiv.expr.Variables._
import kiv.latex.LatexPrintPatternEntry
import kiv.printer.Prettyprint._
import kiv.signature.CurrentsigPatternEntry
import kiv.util.KivType
import kiv.util.Typeerror

object PatternEntry {
  /**
   * A Pattern with no formulas, GlobalFileDirNames.empty_name as rule name, Emptyarg as argument
   * and both the unique and once flags set.
   */
  val dummy_pattern: (PatternEntry) = Pattern(Nil, Nil, Nil, Nil, GlobalFileDirNames.empty_name, Emptyarg, true, true);
} 

sealed abstract class PatternEntry extends KivType with LatexPrintPatternEntry with CurrentsigPatternEntry
{
  def patternp = false
  def instpatternp = false
  // adjusts the rule argument of apply-lemma patterns to the given lemma bases; default: unchanged
  def check_and_adjust_modspec(spec_name: Unitname, base: Lemmabase, spbases: List[Speclemmabase]): PatternEntry = this
  def pp_modspec = "Non-printable modulespecifientry"
  def mvtise_modspec: PatternEntry = throw Typeerror(List("Non-mvtisable modulespecificentry"))
  /* patfmalist selectors */
  def neededantpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".neededantpatfmas undefined"))
  def neededsucpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".neededsucpatfmas undefined"))
  def neededantfmas: List[Expr] = throw Typeerror(List(simpleClassName + ".neededantpatfmas undefined"))
  def neededsucfmas: List[Expr] = throw Typeerror(List(simpleClassName + ".neededsucpatfmas undefined"))
  def forbiddenantpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".forbiddenantpatfmas undefined"))
  def forbiddensucpatfmas: List[PatExpr] = throw Typeerror(List(simpleClassName + ".forbiddensucpatfmas undefined"))
  /**
   * The only abstract member, so every subclass has to supply a rule name.
   */
  def patrulename: String  
  def rulearg: Rulearg = throw Typeerror(List(simpleClassName + ".rulearg undefined"))
  def patrulearg: PatRulearg = throw Typeerror(List(simpleClassName + ".patrulearg undefined"))
  def patunique : Boolean = throw Typeerror(List(simpleClassName + ".patunique undefined"))
  def patonce : Boolean = throw Typeerror(List(simpleClassName + ".patonce undefined"))
}

/* Pattern */

case class Pattern(override val neededantpatfmas: List[PatExpr], override val neededsucpatfmas: List[PatExpr],
		   override val forbiddenantpatfmas: List[PatExpr], override val forbiddensucpatfmas: List[PatExpr],
		   override val patrulename: String,
		   override val patrulearg: PatRulearg, override val patunique : Boolean, override val patonce : Boolean)
		  extends PatternEntry {  

  override def patternp = true		  

  /**
   * Insert rule names are first mapped to their apply counterparts, and any other rule name
   * returns the pattern unchanged. For the two apply rules, the stored lemma sequent is looked up
   * again, from the spec lemma bases when a spec/instance pair is given and otherwise from the
   * sequent lemmas of base. The substitution list is then adjusted to that sequent. For example,
   * "insert spec-lemma" becomes "apply lemma", so its argument must be a PatApplyLemmaarg, and a
   * PatRewritearg there raises an internal error.
   */
  override def check_and_adjust_modspec(spec_name: Unitname, base: Lemmabase, spbases: List[Speclemmabase]): PatternEntry = 
  {
    val realpatrulename = patrulename match {
      case "insert lemma" => "apply lemma"
      case "insert rewrite lemma" => "apply rewrite lemma"
        case "insert spec-lemma" => "apply lemma"
      case _ => patrulename
    }
    if (realpatrulename != "apply lemma" && realpatrulename != "apply rewrite lemma") return this
    val rewritep = (realpatrulename == "apply rewrite lemma")
    val new_arg = patrulearg match {
     case PatApplyLemmaarg(Some((specname,instname)), name, _, sul, simplep) =>
       if (rewritep) throw Typeerror(List("Internal error: rule argument is ApplyLemmaarg for rewrite lemma"))
       // The lookup returns the sequent together with the instance name it found, and that name
       // replaces the given instname in the rebuilt argument.
       val (seq, found_instname) = SpeclemmabaseList.toSpeclemmabaseList(spbases).get_speclemma_plus_nullinstok(specname,instname,name)
       PatApplyLemmaarg(Some((specname, found_instname)), name, seq, sul.adjust_substlist(seq, this), simplep)
     case PatApplyLemmaarg(None, name, _, sul, simplep) =>
       if (rewritep) throw Typeerror(List("Internal error: rule argument is ApplyLemmaarg for rewrite lemma"))
       val linfo= LemmainfoList.toLemmainfoList(base.theseqlemmas).get_lemma(name)
       PatApplyLemmaarg(None, name, linfo.thelemma, sul.adjust_substlist(linfo.thelemma, this), simplep)
     case PatRewritearg(Some((specname,instname)), name, _, sul, rotatep, pathsplus) =>
       if (!rewritep) throw Typeerror(List("Internal error: rule argument is Rewritearg, but rule is not apply rewrite lemma"))
       val (seq, found_instname) = SpeclemmabaseList.toSpeclemmabaseList(spbases).get_speclemma_plus_nullinstok(specname,instname,name)
       PatRewritearg(Some((specname, found_instname)), name, seq, sul.adjust_substlist(seq, this), rotatep, pathsplus)
     case PatRewritearg(None, name, _, sul, rotatep, pathsplus) =>
       if (!rewritep) throw Typeerror(List("Internal error: rule argument is Rewritearg, but rule is not apply rewrite lemma"))
       val linfo= LemmainfoList.toLemmainfoList(base.theseqlemmas).get_lemma(name)
       PatRewritearg(None, name, linfo.thelemma, sul.adjust_substlist(linfo.thelemma, this), rotatep, pathsplus)

    // An apply rule whose argument is neither kind ends in fail.
    case _ => fail
  }
  // Formulas and flags are kept, but the normalized rule name is stored, so an insert rule is
  // saved as the matching apply rule.
  Pattern(neededantpatfmas, neededsucpatfmas, forbiddenantpatfmas, forbiddensucpatfmas, realpatrulename, new_arg, patunique, patonce)
  }

  // replaces the pattern variables by fresh metavariables; on failure the pattern stays unchanged
  override def mvtise_modspec = orl({
    // Fixed order: needed antecedent, needed succedent, forbidden antecedent, forbidden succedent.
    // The takes and drops below split the result by the original lengths, so the mvtised list must
    // keep one formula per input in this order. With lengths 2, 1, 0, 3 the split is 2, then 1,
    // then 0, then the remaining 3.
    val fmas = List(neededantpatfmas, neededsucpatfmas,forbiddenantpatfmas,forbiddensucpatfmas).flatten
    val (mv_terms,mv_vars,mv_lams) = patspec_vars(fmas,Nil,Nil,Nil);
    val term_mvs = newnicemvs(mv_terms)
    val var_mvs = newnicevarmvs(mv_vars,mv_lams)
    // Variables and metavariables are paired by position, so both concatenations must put the term
    // part first.
    val vars = mv_terms:::mv_vars; val mvs = term_mvs:::var_mvs
    val mfmas = Patterns.mvtise_patsec_vars(fmas,vars,mvs)
    // The rule argument gets the same substitution, so it keeps referring to the metavariables
    // used in the formulas.
    val mv_arg = patrulearg.mvtise_patspec(vars,mvs) 
    val x1 = mfmas.take(neededantpatfmas.length)
    val rest1 = mfmas.drop(neededantpatfmas.length)
    val x2 = rest1.take(neededsucpatfmas.length)
    val rest2 = rest1.drop(neededsucpatfmas.length)
    val x3 = rest2.take(forbiddenantpatfmas.length)
    val x4 = rest2.drop(forbiddenantpatfmas.length)
    Pattern(x1,x2,x3,x4,patrulename,mv_arg,patunique,patonce)
  }, this)

  override def pp_modspec = {
    val pattern = Patterns.fpatpattern(neededantpatfmas,neededsucpatfmas)
    val forbidden = Patterns.fpatforbidden(forbiddenantpatfmas,forbiddensucpatfmas)
    val rulena = Patterns.frule(patrulename)
    val ruleargu = patrulearg.fpatrulearg
    val apply = Patterns.fapply(patonce : Boolean, patunique : Boolean)
    // Concatenates the five printed pieces: pattern, forbidden part, rule name, rule argument and
    // the once/unique setting.
    xformat("~A~A~A~A~A", pattern, forbidden, rulena, ruleargu, apply)       
  }

  /**
   * Folds over the formulas from left to right, passing the term, variable and lambda accumulators
   * through each formula's own patspec_vars. An empty list returns the accumulators unchanged.
   */
  def patspec_vars(patfmas: List[PatExpr], term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) = 
    if (patfmas.isEmpty) (term_mvs, var_mvs, lam_mvs) else 
      { val newsig = patfmas.head.patspec_vars(term_mvs, var_mvs, lam_mvs);
        patspec_vars(patfmas.tail, newsig._1, newsig._2, newsig._3); }
		  
}

/* PatternInstance */

case class PatternInstance(override val neededantfmas: List[Expr], override val neededsucfmas: List[Expr], 
			   override val patrulename: String, override val rulearg: Rulearg)
		  extends PatternEntry {

  /**
   * Carries concrete formulas and a concrete rule argument but no forbidden formulas. Its
   * forbidden selectors, patrulearg, patunique and patonce keep the throwing defaults.
   */
  override def instpatternp = true
}

/* InstPattern */

case class InstPattern(override val neededantpatfmas: List[PatExpr], override val neededsucpatfmas: List[PatExpr], 
		       override val forbiddenantpatfmas: List[PatExpr], override val forbiddensucpatfmas: List[PatExpr],
		       override val patrulename: String, override val rulearg: Rulearg, override val patunique : Boolean, override val patonce : Boolean)
		  extends PatternEntry {

  /**
   * Pattern formulas with a concrete Rulearg, so patrulearg throws. Because patternp stays false,
   * check_and_adjust_modspec returns this and mvtise_modspec throws.
   */
  override def instpatternp = true
}
