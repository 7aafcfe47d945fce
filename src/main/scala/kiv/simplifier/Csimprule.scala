/*
 * Models the kinds of rule the simplifier can hold as one sealed family of case classes. Each
 * variant overrides exactly one of the `csimp...p` flags to true and overrides the accessors for
 * the fields it carries. Accessors a variant does not carry throw a Typeerror, so callers test the
 * matching flag before reading a field. `toLemmagoal` turns a rule into the goal kind that fits
 * it, and `pp_csimprule` renders the rule as text.
 */
package kiv.simplifier
import kiv.expr._
import kiv.prog._
import kiv.proof._
import kiv.spec._
import kiv.lemmabase._
import kiv.latex._
import kiv.util._
import kiv.printer.Prettyprint

/**
 * All kind flags default to false, while `hascsimpseqp` defaults to true. Every accessor that a
 * subclass does not override fails when called.
 */
abstract sealed class Csimprule extends KivType with LatexPrintCsimprule {

  def csimpseqp = false
  def csimpnamedseqp = false
  def csimpelimp = false
  def csimpassertionp = false
  def csimpdeclp = false
  def csimpgenp = false
  def csimpforwardp = false
  def csimpnamedforwardp = false
  def csimplesspredp = false
  def csimpnamedseqwithfeaturep = false
  def csimpseqwithfeaturep = false
  /**
   * Csimpgen, CsimpDeclaration, CsimpAssertion and Csimplesspred override this to false. The
   * sequent-based variants, including the forward and elim rules, keep true.
   */
  def hascsimpseqp = true
  def isrewritep = false
  def toLemmagoal : Lemmagoal
  /**
   * The error message carries the runtime class name, so calling this on a Csimpgen raises
   * "Csimpgen.thecsimppre undefined".
   */
  def thecsimppre : Expr = throw Typeerror(List(simpleClassName+".thecsimppre undefined"))
  def thecsimpdecl : Procdecl = throw Typeerror(List(simpleClassName+".thecsimpdecl undefined"))
  def thecsimpgen : Gen = throw Typeerror(List(simpleClassName+".thecsimpgen undefined"))
  def thecsimpspec : String = throw Typeerror(List(simpleClassName+".thecsimpspec undefined"))
  def thecsimpinst : String = throw Typeerror(List(simpleClassName+".thecsimpinst undefined"))
  def thecsimpname : String = throw Typeerror(List(simpleClassName+".thecsimpname undefined"))
  def thecsimpseq : Seq = throw Typeerror(List(simpleClassName+".thecsimpseq undefined"))
  def thecsimpassertion : Expr = throw Typeerror(List(simpleClassName+".thecsimpassertion undefined"))
  def thefeatures : SeqWithFeatures = throw Typeerror(List(simpleClassName+".thefeatures undefined"))
  def thecsimplesspred : Op = throw Typeerror(List(simpleClassName+".thecsimplesspred undefined"))
  def thecsimpfct : Expr = throw Typeerror(List(simpleClassName+".thecsimpfct undefined"))
  def thefeature : String = throw Typeerror(List(simpleClassName+".thefeature undefined"))
  def theglobalsimpseqwithfeatures : SeqWithFeatures = throw
  Typeerror(List(simpleClassName+".theglobalsimpseqwithfeatures undefined"))
  def thelocalsimpseqwithfeatures : SeqWithFeatures = throw
  Typeerror(List(simpleClassName+".thelocalsimpseqwithfeatures undefined"))
  def thesimpseqwithfeatures : SeqWithFeatures = throw
  Typeerror(List(simpleClassName+".thesimpseqwithfeatures undefined"))
  def pp_csimprule : String
}

/*
 * Csimpseq
 */

case class Csimpseq(override val thecsimpseq : Seq) extends Csimprule {
  override def csimpseqp = true
  override def isrewritep = true
  /**
   * The same sequent is tagged with feature "simp" for global use and with "localsimp" for local
   * use.
   */
  override def theglobalsimpseqwithfeatures = SeqWithFeatures(thecsimpseq,List("simp"))
  override def thelocalsimpseqwithfeatures = SeqWithFeatures(thecsimpseq,List("localsimp"))
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  /**
   * Lazy, so the text is built once on first use and then reused.
   */
  lazy val pp_csimprule = Prettyprint.xformat("~A;",thecsimpseq)
}

case class Csimpseqwithfeature(override val thecsimpseq : Seq,override val thefeature : String) extends Csimprule {
  override def csimpseqwithfeaturep = true
  override def isrewritep = true
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  /**
   * Only this accessor is overridden here, so the global and local accessors still throw for this
   * class. The stored feature is passed through unchanged as the single tag.
   */
  override def thesimpseqwithfeatures = SeqWithFeatures(thecsimpseq,List(thefeature))
  lazy val pp_csimprule = Prettyprint.xformat("~A; (~A)",thecsimpseq,thefeature)
}

case class Csimpnamedseq(override val thecsimpspec : String,override val thecsimpinst : String,
                         override val thecsimpname : String,
override val thecsimpseq : Seq) extends Csimprule {
  override def csimpnamedseqp = true
  override def isrewritep = true
  override def theglobalsimpseqwithfeatures = SeqWithFeatures(thecsimpseq,List("simp"))
  override def thelocalsimpseqwithfeatures = SeqWithFeatures(thecsimpseq,List("localsimp"))
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  lazy val pp_csimprule = {
/**
 * Each empty part is dropped from the output. For example, name "r", inst "" and spec "S" give "r:
 * <seq>; from specification S". With an empty name, the text starts with a space.
 */
val n = if (thecsimpname=="") "" else thecsimpname+":"
val i = if (thecsimpinst=="") "" else "["+thecsimpinst+"]"
val s = if (thecsimpspec=="") "" else " from specification "+thecsimpspec + i
Prettyprint.xformat("~A ~A;~A",n,thecsimpseq,s)
}
}

case class Csimpnamedseqwithfeature(override val thecsimpspec : String,override val thecsimpinst : String,
                                    override val thecsimpname : String,override val thecsimpseq : Seq,
override val thefeature : String) extends Csimprule {
  override def csimpnamedseqwithfeaturep = true
  override def isrewritep = true
  override def theglobalsimpseqwithfeatures =
    // Succeeds only when the feature is one of s, as, ss or ws. For example, feature "ls" throws
    // here but is accepted by the local accessor below. A feature in neither list makes both
    // accessors throw.
    if (!List("s","as","ss","ws").contains(thefeature)) throw
  Typeerror(List(simpleClassName+".theglobalsimpseqwithfeatures applied on wrong Csimpnamedseqwithfeature"))
    else SeqWithFeatures(thecsimpseq,List(thefeature))
  override def thelocalsimpseqwithfeatures =
    // The accepted local features are the global ones with an "l" prefix, and the given feature is
    // kept as the only tag.
    if (!List("ls","las","lss","lws").contains(thefeature)) throw
  Typeerror(List(simpleClassName+".thelocalsimpseqwithfeatures applied on wrong Csimpnamedseqwithfeature"))
    else SeqWithFeatures(thecsimpseq,List(thefeature))
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  lazy val pp_csimprule = {
    val n = if (thecsimpname=="") "" else thecsimpname+":"
    val i = if (thecsimpinst=="") "" else "["+thecsimpinst+"]"
    val s = if (thecsimpspec=="") "" else " from specification "+thecsimpspec + i
    // Same layout as Csimpnamedseq, with the feature in parentheses after the sequent, as in "r:
    // <seq>; (ls) from specification S".
    Prettyprint.xformat("~A ~A; (~A)~A",n,thecsimpseq,thefeature,s)
}
}

/*
 * Csimpgen
 */

case class Csimpgen(override val thecsimpgen : Gen) extends Csimprule {
  override def csimpgenp = true
  /**
   * Generation rules become a Gengoal rather than a sequent goal.
   */
  override def toLemmagoal : Lemmagoal = Gengoal(thecsimpgen)
  override def hascsimpseqp = false
  /**
   * This is a def rather than a lazy val, so the text is rebuilt on every call.
   */
  def pp_csimprule = Prettyprint.xformat("~A;",thecsimpgen)
}

/*
 * CsimpDecl
 */

case class CsimpDeclaration(override val thecsimppre : Expr,
                            override val thecsimpdecl : Procdecl) extends Csimprule {
  override def csimpdeclp = true
  override def toLemmagoal : Lemmagoal = Declarationgoal(thecsimppre,thecsimpdecl)
  override def hascsimpseqp = false
  /**
   * When the precondition is `truep`, it is left out and only the declaration is printed.
   * Otherwise both pre and decl are printed.
   */
  lazy val pp_csimprule = if (thecsimppre.truep)
		    Prettyprint.xformat("decl: ~A;",thecsimpdecl)
		  else
		    Prettyprint.xformat("pre: ~A;~%decl: ~A;",thecsimppre,thecsimpdecl)
}

/*
 * Forwardrule
 */

case class Csimpforward(override val thecsimpseq : Seq) extends Csimprule {
  /**
   * A forward rule does not override `isrewritep` or the global and local feature accessors, so
   * those give false or throw for it.
   */
  override def csimpforwardp = true
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  lazy val pp_csimprule = Prettyprint.xformat("~A; (forward)",thecsimpseq)
}

case class Csimpnamedforward(override val thecsimpspec : String,override val thecsimpinst : String,
                             override val thecsimpname : String,
override val thecsimpseq : Seq) extends Csimprule {
  override def csimpnamedforwardp = true
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  lazy val pp_csimprule = {
val n = if (thecsimpname=="") "" else thecsimpname+":"
val i = if (thecsimpinst=="") "" else "["+thecsimpinst+"]"
val s = if (thecsimpspec=="") "" else " from specification "+thecsimpspec + i
// Same optional name, instance and specification parts as the named sequent rule, with "(forward)"
// placed before the specification part.
Prettyprint.xformat("~A ~A; (forward)~A",n,thecsimpseq,s)
}
}

/*
 * Elimination rule
 */

case class Csimpelim(override val thecsimpseq : Seq) extends Csimprule {
  override def csimpelimp = true
  override def toLemmagoal : Lemmagoal = Seqgoal(thecsimpseq)
  /**
   * Elimination rules keep the default `isrewritep` of false and only mark themselves with
   * `csimpelimp`.
   */
  lazy val pp_csimprule = Prettyprint.xformat("~A; (elim)",thecsimpseq)
}

/*
 * Assertion rule
 */

case class CsimpAssertion(val label : String, val proc : Proc,override val thecsimpassertion : Expr) extends Csimprule {
  override def csimpassertionp = true
  /**
   * Assertions have no lemma goal form, so any caller that converts rules must filter them out by
   * `csimpassertionp` first. `label` and `proc` take no part in printing or conversion here.
   */
  override def toLemmagoal : Lemmagoal = throw Typeerror("CsimpAssertion cannot be converted to Lemmagoal")
  override def hascsimpseqp = false
  lazy val pp_csimprule = Prettyprint.xformat("~A;",thecsimpassertion)
}

/*
 * Well-foundedness predicate
 */

case class Csimplesspred(override val thecsimplesspred : Op) extends Csimprule {
  override def csimplesspredp = true
  /**
   * The order operator is wrapped directly in a Noethgoal, the goal kind used for
   * well-foundedness.
   */
  override def toLemmagoal : Lemmagoal = Noethgoal(thecsimplesspred)
  override def hascsimpseqp = false
  lazy val pp_csimprule = Prettyprint.xformat("~A; (wellfounded)",thecsimplesspred)
}
