/*
 * Models the kinds of goal a lemma can have: a sequent, a Gen, a precondition paired with a
 * procedure declaration, an Op for a Noetherian goal, or a marker object for a missing goal of a
 * kind. The base class sets every kind predicate to false and makes every goal accessor throw a
 * Typeerror. Each subclass turns on its own predicate and overrides only the accessors its fields
 * back. Callers should test a predicate such as seqgoalp before calling the matching accessor.
 */
package kiv.lemmabase

import kiv.expr.{Expr, Op, Xov}
import kiv.latex.LatexSequentLemmagoal
import kiv.printer.{Prepobj, Prepenv}
import kiv.prog.{Procdecl, RemoveAnnotationsLemmagoal}
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature._
import kiv.spec.Gen
import kiv.util.{KivType, Primitive, Typeerror}

/*
\section{Lemmagoal}
*/

abstract sealed class Lemmagoal extends KivType
  with CurrentsigLemmagoal
  with SignatureFctLemmagoal
  with LatexSequentLemmagoal
  with RemoveAnnotationsLemmagoal {
  def seqgoalp: Boolean = false
  def gengoalp: Boolean = false
  def declgoalp: Boolean = false
  def noethgoalp: Boolean = false
  def nogoalseqp: Boolean = false
  def nogoaldeclp: Boolean = false
  def nogoalgenp: Boolean = false
  def nogoalnoethp: Boolean = false
  def nogoalassertionp: Boolean = false
  /**
   * Calling an accessor on the wrong kind fails at run time. For example, Gengoal(g).goalseq
   * throws a Typeerror that names the class and the accessor.
   */
  def goalseq: Seq = throw Typeerror(List(simpleClassName + ".goalseq undefined"))
  def goalgen: Gen = throw Typeerror(List(simpleClassName + ".goalgen undefined"))
  def goalpre: Expr = throw Typeerror(List(simpleClassName + ".goalpre undefined"))
  def goaldecl: Procdecl = throw Typeerror(List(simpleClassName + ".goaldecl undefined"))
  def goalnoeth: Op = throw Typeerror(List(simpleClassName + ".goalnoeth undefined"))
  def goalassertion: Expr = throw Typeerror(List(simpleClassName + ".goalassertion undefined"))

  def nogoalp = nogoalseqp || nogoaldeclp || nogoalgenp || nogoalnoethp || nogoalassertionp

  import TreeConstrs._

  /**
   * Only sequent goals are rewritten, by wrapping the sequent's remnumexpr in a new Seqgoal; every
   * other goal is returned unchanged.
   */
  def remnumexpr: Lemmagoal = if (seqgoalp) Seqgoal(goalseq.remnumexpr) else this

  // goals that are no sequent goals are turned into the empty sequent
  lazy val goal_to_seq = if (seqgoalp) goalseq else mkseq(List(), List())

  /**
   * A declaration goal unites the precondition's variables with all formal parameters of the
   * declaration through detunion. Noetherian, generation and marker goals yield no variables.
   */
  def vars: List[Xov] = this match {
    case _: Noethgoal => List()
    case Seqgoal(seq) => seq.vars
    case Declarationgoal(pre, decl) => Primitive.detunion(pre.vars, decl.fpl.allparams)
    case Gengoal(g) => List()
    case Nogoaldecl | Nogoalgen | Nogoalnoeth | Nogoalseq => List()
  }
}

case class Noethgoal(override val goalnoeth: Op) extends Lemmagoal {
  override def noethgoalp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_noethgoal(container, pos, this)
}

case class Seqgoal(override val goalseq: Seq) extends Lemmagoal {
  override def seqgoalp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_seqgoal(container, pos, this)
}

case class Gengoal(override val goalgen: Gen) extends Lemmagoal {
  override def gengoalp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_gengoal(container, pos, this)
}

/**
 * This is the only goal kind here with two fields, so it overrides two accessors, goalpre and
 * goaldecl.
 */
case class Declarationgoal(override val goalpre: Expr, override val goaldecl: Procdecl) extends Lemmagoal {
  override def declgoalp = true

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_declgoal(container, pos, this)
}

case object Nogoalseq extends Lemmagoal {
  def Nogoalseq: Lemmagoal = this

  override def nogoalseqp = true
}

case object Nogoaldecl extends Lemmagoal {
  def Nogoaldecl: Lemmagoal = this

  override def nogoaldeclp = true
}

case object Nogoalgen extends Lemmagoal {
  def Nogoalgen: Lemmagoal = this

  override def nogoalgenp = true
}

case object Nogoalnoeth extends Lemmagoal {
  def Nogoalnoeth: Lemmagoal = this

  override def nogoalnoethp = true
}
