package kiv.spec

import kiv.fileio.LoadFctTheorem
import kiv.latex.LatexSpecificationTheorem
import kiv.expr.Xov
import kiv.lemmabase.LemmaVariant
import kiv.parser.PreLemmaVariant
import kiv.proof.Seq
import kiv.util.Typeerror
import kiv.util.KivType
import kiv.latex.LatexSpecificationTheoremList
import kiv.gui.EditTheoremList

/**
 * An axiom or theorem of a specification: its name ("" for an unnamed axiom), its sequent, the
 * features it is used for (simplifier rule, forward rule, ... as the short flags of the 'used for'
 * clause) and its comment.
 */
case class Theorem(theoremname: String, theoremseq: Seq, theoremusedfors: List[String], theoremcomment: String)
  extends KivType with LatexSpecificationTheorem with LoadFctTheorem {

  /** Printed as in a specification: name : sequent; (see Prepenv.prep_spectheorem). */
  override def prep(container: Any, pos: Int, pe: kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_spectheorem(container, pos, this)

  /** the free variables of the theorem */
  def free_theorem: List[Xov] = theoremseq.free

  /**
   * The theorems of the lemma variants requested for this theorem. Each variant is checked
   * first; the error points to the variant in the specification text if it is known.
   */
  def generateLemmaVariants(variants: List[(LemmaVariant, Option[PreLemmaVariant])]): List[Theorem] =
    variants.flatMap { case (variant, optprevariant) =>
      if (!variant.checkSeq(theoremseq))
        throw Typeerror(s"Sequent format of axiom/theorem '$theoremname' is not supported for generating ${variant.variantTyp.defaultName} variants.",
                        optprevariant.flatMap(_.preVariantType.location))
      variant.generateVariants(theoremseq)
    }
}

/**
 * A list of theorems with the operations on the whole list (LaTeX output, checks of edited lemmas).
 */
case class TheoremList(theoremlist: List[Theorem]) extends LatexSpecificationTheoremList with EditTheoremList

object TheoremList {
  implicit def toTheoremList(theoremlist: List[Theorem]): TheoremList = TheoremList(theoremlist)
}
