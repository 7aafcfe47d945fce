/*
 * Renames a constructor definition by a morphism: its constructor, selectors and optional
 * predicate, keeping the comments.
 */
package kiv.spec

trait MorphismFctConstructordef { this: Constructordef =>

  def apply_morphism(mo: Morphism): Constructordef =
    Constructordef(constructorop.ap_morphism_numop(mo), selectorlist.map(_.apply_morphism(mo)), constructorcomment,
                   optconstructorprd.map { case (prd, comment) => (prd.ap_morphism_op(mo), comment) })
}
