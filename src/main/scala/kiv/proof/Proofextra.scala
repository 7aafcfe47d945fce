/*
 * Describes the extra data a proof step can carry: formulas, a program, terms, induction
 * principles, an induction predicate or concrete simplifier rules. Each case class holds one
 * payload, exposes it through the matching "the..." accessor and sets the matching predicate to
 * true. Every other accessor keeps the base version, which throws. Each case also prints its
 * payload for display and reports the variables the payload contains.
 */
package kiv.proof

import kiv.prog.Prog

import kiv.printer.{Prettyprint}
import kiv.expr.Xov
import kiv.expr.Expr
import kiv.util._
import kiv.simplifier.Csimprule
import kiv.spec.Gen
import kiv.util.Primitive.detunionmap_eq

/**
 * Check the matching predicate, such as extrafmasp, before calling a "the..." accessor. The base
 * accessors throw a Typeerror that names the concrete class, so Extraprog(p).theextrafmas fails.
 */
abstract sealed class Proofextra extends KivType {
  def proofextrap = true
  def noproofextrap = false

  def concretesimprulesp = false
  def extrafmasp = false
  def extraprogp = false
  def extratermsp = false
  def usedgensp = false
  def indprdp = false

  def theconcretesimprules : List[Csimprule] = throw Typeerror(List(simpleClassName + ".theconcretesimprules undefined"))
  def theextrafmas : List[Expr] = throw Typeerror(List(simpleClassName + ".theextrafmas undefined"))
  def theextraprog : Prog = throw Typeerror(List(simpleClassName + ".theextraprog undefined"))
  def theextraterms : List[Expr] = throw Typeerror(List(simpleClassName + ".theextraterms undefined"))
  def theusedgens : List[Gen] = throw Typeerror(List(simpleClassName + ".theusedgens undefined"))
  def theindprd : Expr = throw Typeerror(List(simpleClassName + ".theindprd undefined"))

  def pp_proofextra : String
  def vars : List[Xov]
}

case class Extrafmas(override val theextrafmas: List[Expr]) extends Proofextra {
  override def extrafmasp = true
  def pp_proofextra = Prettyprint.xformat("Used formulas: ~{~A~^, ~}", theextrafmas)
  /**
   * Merges the variable lists of all formulas through detunionmap_eq. An empty formula list yields
   * no variables.
   */
  def vars = detunionmap_eq ((_: Expr).vars, theextrafmas)
}

case class Extraprog(override  val theextraprog: Prog) extends Proofextra {
  override def extraprogp = true
  def pp_proofextra = Prettyprint.xformat("Used program: ~A", theextraprog)
  def vars = theextraprog.vars
}

case class Extraterms(override  val theextraterms: List[Expr]) extends Proofextra {
  override def extratermsp = true
  def pp_proofextra = Prettyprint.xformat("Used terms: ~{~A~^, ~}", theextraterms)
  def vars = detunionmap_eq ((_: Expr).vars, theextraterms)
}

case class Usedgens(override val theusedgens: List[Gen]) extends Proofextra {
  override def usedgensp = true
  def pp_proofextra =  Prettyprint.xformat("Used induction princicples: ~{~A~^, ~}", theusedgens)
  /**
   * Induction principles add no variables here, so the result is always empty.
   */
  def vars = List()
}

case class Indprd(override val theindprd : Expr) extends Proofextra {
  override def indprdp = true
  def pp_proofextra =  Prettyprint.xformat("Used induction predicate: ~A", theindprd)
  def vars = List()
}

case class Concretesimprules(override val theconcretesimprules: List[Csimprule]) extends Proofextra {
  def pp_proofextra =
    // An empty rule list prints as an empty string, not a bare heading. Otherwise each rule's
    // pp_csimprule text goes on its own line.
    if(theconcretesimprules.isEmpty) ""
    else Prettyprint.xformat("Used simplifier rules:~%~{~A~^~%~}", theconcretesimprules map (_.pp_csimprule))
  override def concretesimprulesp = true
  def vars = List()
}
