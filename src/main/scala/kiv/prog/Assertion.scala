/*
 * Models the kinds of assertions that can annotate a program, each as a case class over a shared
 * abstract base. The base defines a family of boolean kind predicates, all false by default, and
 * payload accessors that throw a Typeerror naming the concrete class. Each subclass switches on
 * its own predicates and overrides only the accessors it carries, so callers should test a
 * predicate before reading a payload. Every subclass supplies a scope and routes printing to its
 * own Prepenv method through prep, and the cut-like kinds can rebuild themselves with a new scope
 * and formula.
 */
package kiv.prog

import kiv.expr._
import kiv.instantiation.Instlist
import kiv.proofreuse.MakePolymorphicAssertion
import kiv.spec.{ApplyMappingAssertion, ApplyMorphismAssertion}
import kiv.util.{KivType, Typeerror}
import kiv.signature.CurrentsigAssertion
import kiv.printer.Prepenv

/* Assertion descends from KivType for default pretty printing.  However, printing
   will usually go through the prep_ methods of Prepenv. */
abstract class Assertion extends KivType with
    ApplyMappingAssertion with ApplyMorphismAssertion
    with SubstReplAssertion with InstAssertion with TypeSubstAssertion with CurrentsigAssertion
  with AllvarsAssertion with OldvarsAssertion with DefOpArgsAssertion
  with VarsAssertion with LegalAssertion with MakePolymorphicAssertion
{
  def wfinvassertp = false;
  def structinvassertp = false;
  /**
   * Derived from two flags rather than stored: an InvariantAssertion sets wfinvassertp, so this is
   * true for it, while structinvassertp does not enter the result.
   */
  def anyinvassertp = wfinvassertp || assumeinvassertp;
  def assumeinvassertp = false;
  /**
   * Negation of anyinvassertp, so it is false for InvariantAssertion and AssumeInvariantAssertion
   * and true for every other class here.
   */
  def noinvassertp = !anyinvassertp;
  def cutassertp = false;
  def gencutassertp = false;
  def establishassertp = false;
  def assumeassertp = false;
  def wfassertp = false
  def structassertp = false
  def anycontractassertp = false
  def skipcallassertp = false
  def callassertp = false
  def contractassertp = false
  def anycutassertp = false;
  def anyassumeassertp = false
  def weakassumeassertp = false

  /**
   * These fail with a Typeerror such as "CallAssertion.specname undefined" unless overridden; only
   * ContractAssertion overrides these four.
   */
  def specname : Option[String] = throw Typeerror(List(simpleClassName + ".specname undefined"))
  def instname : Option[String] = throw Typeerror(List(simpleClassName + ".instname undefined"))
  def lemmaname : String = throw Typeerror(List(simpleClassName + ".lemmaname undefined"))
  def inst : Instlist = throw Typeerror(List(simpleClassName + ".inst undefined"))

  /**
   * Overridden only by the classes carrying that payload: invariant by the two invariant kinds,
   * cutfma by the five cut-like kinds, wfbound by WfAssertion and structbound by StructAssertion.
   */
  def invariant : Expr = throw Typeerror(List(simpleClassName + ".invariant undefined"))
  def cutfma : Expr = throw Typeerror(List(simpleClassName + ".cutfma undefined"))
  def wfbound : Expr = throw Typeerror(List(simpleClassName + ".wfbound undefined"))
  def structbound : Expr = throw Typeerror(List(simpleClassName + ".structbound undefined"))

  /**
   * Overridden only by ContractAssertion.
   */
  def followupAssert : Option[Assertion] = throw Typeerror(List(simpleClassName + ".followupAssert undefined"))
  /**
   * Rebuilds a cut assertion (AnyCutAssertion) of the same kind with a new scope and formula.
   */
  def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion =
    throw Typeerror(List(simpleClassName + ".AnyCutAssertion undefined"))
  /**
   * Abstract; every case class below takes it as its first constructor field.
   */
  def scope : AssertionScope
}

/**
 * Call and skip-call assertions carry only a scope; both set anycontractassertp alongside their
 * own flag.
 */
case class CallAssertion(override val scope : AssertionScope) extends Assertion {
  override def anycontractassertp = true
  override def callassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_callassert(container, pos, this)
}
case class SkipCallAssertion(override val scope : AssertionScope) extends Assertion {
  override def anycontractassertp = true
  override def skipcallassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_skipcallassert(container, pos, this)
}
/**
 * Only kind that supplies specname, instname, lemmaname, inst and followupAssert, so read those
 * after checking contractassertp or matching on this class.
 */
case class ContractAssertion(override val scope : AssertionScope, override val specname : Option[String], override val instname : Option[String],
                    override val lemmaname : String, override val inst : Instlist, override val followupAssert : Option[Assertion]) extends Assertion {

  override def anycontractassertp = true
  override def contractassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_contractassert(container, pos, this)
}

case class WfAssertion(override val scope : AssertionScope, override val wfbound: Expr) extends Assertion {
  override def wfassertp = true;
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_wfassert(container, pos, this);
}

case class StructAssertion(override val scope : AssertionScope, override val structbound: Expr) extends Assertion {
  override def structassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_structassert(container, pos, this);
}

/**
 * The optional bound lives in optwfbound, not in the wfbound accessor, which still throws for this
 * class; exceptions is likewise reachable only through the field.
 */
case class InvariantAssertion(override val scope : AssertionScope, override val invariant : Expr, exceptions : List[ExceptionSpecification],
                              optwfbound : Option[Expr]) extends Assertion {
  override def wfinvassertp = true;
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_invariantassert(container, pos, this);
}

/**
 * Sets assumeinvassertp, so anyinvassertp is true and noinvassertp false, just as for
 * InvariantAssertion.
 */
case class AssumeInvariantAssertion(override val scope : AssertionScope, override val invariant : Expr, exceptions : List[ExceptionSpecification],
                                    optwfbound : Option[Expr]) extends Assertion {
  override def assumeinvassertp = true;
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_assumeinvariantassert(container, pos, this);
}

case class CutAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  // keeps this instance when scope and formula are the identical objects
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion =
    // Reference equality decides reuse, so an equal but separately built formula still yields a
    // fresh CutAssertion.
    if ((scope eq newscope) && (cutfma eq newcutfma)) this else CutAssertion(newscope, newcutfma)
  override def cutassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_cutassert(container, pos, this);
}

/**
 * Same rebuild rule as CutAssertion, returning a GenCutAssertion when anything differs.
 */
case class GenCutAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion =
    if ((scope eq newscope) && (cutfma eq newcutfma)) this else GenCutAssertion(newscope, newcutfma)
  override def gencutassertp = true;
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_gencutassert(container, pos, this);
}

case class EstablishAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion =
    if ((scope eq newscope) && (cutfma eq newcutfma)) this else EstablishAssertion(newscope, newcutfma)
  override def establishassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_establishassert(container, pos, this);
}

/**
 * Sets assumeassertp, anycutassertp and anyassumeassertp; WeakAssumeAssertion shares the last two
 * but not the first.
 */
case class AssumeAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion {
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion =
    if ((scope eq newscope) && (cutfma eq newcutfma)) this else AssumeAssertion(newscope, newcutfma);
  override def assumeassertp = true
  override def anycutassertp = true
  override def anyassumeassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_assumeassert(container, pos, this);
}

case class WeakAssumeAssertion(override val scope : AssertionScope, override val cutfma : Expr) extends AnyCutAssertion
{
  override def AnyCutAssertion(newscope : AssertionScope, newcutfma : Expr) : AnyCutAssertion =
    if ((scope eq newscope) && (cutfma eq newcutfma)) this else WeakAssumeAssertion(newscope, newcutfma);
  override def weakassumeassertp = true;
  override def anyassumeassertp = true
  override def anycutassertp = true
  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_weakassumeassert(container, pos, this);
}
