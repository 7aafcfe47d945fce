package kiv.spec

import kiv.latex.LatexSpecification
import kiv.util.KivType

/**
 * A morphism: renamings of sorts, operations, procedures and variables (the symbols not renamed
 * stay as they are).
 */
case class Morphism(symrenlist: List[Symren]) extends KivType with CheckRenactspecMorphism {
  def sortrenlist: List[Symren] = symrenlist.filter(_.sortrenp)
  def oprenlist: List[Symren] = symrenlist.filter(x => x.oprenp || x.extoprenp)
  def procrenlist: List[Symren] = symrenlist.filter(_.procrenp)
  def varrenlist: List[Symren] = symrenlist.filter(_.varrenp)

  /** true if no symbol is really renamed */
  def idmorphismp: Boolean = symrenlist.forall(_.isIdren)

  def latex_morphism_intern: String = LatexSpecification.latex_symrens(symrenlist)
}
