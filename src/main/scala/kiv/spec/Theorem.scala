package kiv.spec

import kiv.fileio.LoadFctTheorem
import kiv.latex.LatexSpecificationTheorem
import kiv.proof.Seq
import kiv.util.KivType
import kiv.latex.LatexSpecificationTheoremList
import kiv.gui.EditTheoremList

/**
 * An axiom or theorem of a specification: its name ("" for an unnamed axiom), its sequent, the
 * features it is used for (simplifier rule, forward rule, ... as the short flags of the 'used for'
 * clause) and its comment.
 */
case class Theorem(theoremname: String, theoremseq: Seq, theoremusedfors: List[String], theoremcomment: String)
  extends KivType with LatexSpecificationTheorem with LoadFctTheorem

/**
 * A list of theorems with the operations on the whole list (LaTeX output, checks of edited lemmas).
 */
case class TheoremList(theoremlist: List[Theorem]) extends LatexSpecificationTheoremList with EditTheoremList

object TheoremList {
  implicit def toTheoremList(theoremlist: List[Theorem]): TheoremList = TheoremList(theoremlist)
}
