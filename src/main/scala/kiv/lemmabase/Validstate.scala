/*
 * Models why a lemma's validity may have changed: a sealed family where the base class answers
 * false to every predicate and each variant overrides exactly one to true. Callers test the
 * predicate first and, only for the two list-carrying variants, read the matching name list, since
 * the base accessors throw.
 */
package kiv.lemmabase //Validstate


sealed abstract class Validstate extends kiv.util.KivType
{
  def simpchangedp = false;
  def seqchangedp = false;
  def declchangedp = false;
  def usedchangedp = false;
  def siginvalidp = false;
  def proofsiginvalidp = false;
  def forcedinvalidp = false;
  def assertionschangedp = false;

  /**
   * Only Declchanged and Usedchanged override these accessors, so checking declchangedp or
   * usedchangedp first avoids the Typeerror, whose message is built from simpleClassName.
   */
  def thedeclchanged : List[String] = throw kiv.util.Typeerror(List(simpleClassName + ".thedeclchanged undefined"));
  def theusedchanged : List[String] = throw kiv.util.Typeerror(List(simpleClassName + ".theusedchanged undefined"));
}

case class Declchanged(override val thedeclchanged : List[String]) extends Validstate
{ override def declchangedp = true; }

case class Usedchanged(override val theusedchanged : List[String]) extends Validstate
{ override def usedchangedp = true; }

/**
 * The labels are reachable only through this case field; the base class has no accessor for them.
 */
case class AssertionsChanged(thelabelschanged : List[String]) extends Validstate
{ override def assertionschangedp = true; }

// each case object also offers itself, typed as a Validstate, under its own name
case object Simpchanged extends Validstate
{ def Simpchanged : Validstate = this
  override def simpchangedp = true; }

case object Seqchanged extends Validstate
{ def Seqchanged : Validstate = this
  override def seqchangedp = true; }

case object ForcedInvalid extends Validstate
{ def ForcedInvalid : Validstate = this
  override def forcedinvalidp = true; }

case object Siginvalid extends Validstate
{ def Siginvalid : Validstate = this
  override def siginvalidp = true; }

case object Proofsiginvalid extends Validstate
{ def Proofsiginvalid : Validstate = this
  override def proofsiginvalidp = true; }
