/*
 * Renames a generation principle: its sorts, constant constructors and function constructors go
 * through the morphism, and freep is kept.
 */
package kiv.spec


trait ApplyMorphismGen { self: Gen =>

  /** the generation principle with sorts and constructors renamed */
  def ap_morphism(morphism: Morphism): Gen =
    // distinct removes duplicates that arise when two generated sorts are renamed to the same
    // sort.
    GenConstrs.mkgen(gensortlist.map(_.ap_morphism(morphism)).distinct,
                     genconstlist.map(_.ap_morphism_numop(morphism)),
                     genfctlist.map(_.ap_morphism_op(morphism)),
                     freep)

  def apply_morphism(morphism: Morphism): Gen = ap_morphism(morphism)
}
