package kiv.spec

import kiv.expr._
import kiv.lemmabase.{Declarationgoal, Lemmagoal}
import kiv.prog._

trait MorphismFctProcdecl { self: Procdecl =>

  def apply_morphism(morphism: Morphism): Procdecl = ap_morphism(morphism)

  /**
   * Maps a declaration goal (precondition goalpre, this declaration) along the mapping: the
   * precondition as a formula, the declaration with the mapping's signature map over the variables
   * of both.
   */
  def apply_mapping_procdecl(goalpre: Expr, mapping: Mapping, gspec: Spec, avars: List[Xov]): Lemmagoal = {
    val hmap = mapping.toSigMap(kiv.util.Primitive.detunion_eq(goalpre.allvars, allvars), gspec.specvars, avars)
    val mappre = goalpre.ap_hmap_fma(hmap)
    val mapdecl = if (ApplyMapping.is_simple_hmap(hmap, mapping.progopli)) ap_simplehmap(hmap) else ap_hmap(hmap)
    Declarationgoal(mappre, mapdecl)
  }
}
