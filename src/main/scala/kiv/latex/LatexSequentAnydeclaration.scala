package kiv.latex

import kiv.prog.Anydeclaration

trait LatexSequentAnydeclaration {
  self: Anydeclaration =>

  /**
   * A declaration is printed as its procedure declaration (see LatexSequentProcdecl).
   */
  def pp_latex_declaration(asmp: Boolean, text_width: Int): String =
    declprocdecl.pp_latex_procdecl(asmp, text_width)
}
