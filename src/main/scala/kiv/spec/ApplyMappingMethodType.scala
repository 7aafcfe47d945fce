/*
 * Maps a procedure's method type with a sort map (ap_hmap) or a list of sort maps (ap_mapping).
 * Each parameter type is mapped and the parameter lists are rebuilt from all resulting types, so a
 * sort mapped to two sorts adds a parameter. The result type is folded into one tuple type. The
 * original is returned when all mapped parts are the same objects.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.Type._
import kiv.util.Primitive._
import kiv.prog._

trait ApplyMappingMethodType { this: MethodType =>

  def ap_hmap(smap: Map[TyCo, MappedSort]): MethodType = this match {
    case mty@MethodType(mvaluepm, mvarpm, moutpm, resty, thisparam) =>
      val mapmvaluepms = smapcan((so: Type) => so.ap_hmap(smap))(mvaluepm)
      val mapmvarpms = smapcan((so: Type) => so.ap_hmap(smap))(mvarpm)
      val mapmoutpms = smapcan((so: Type) => so.ap_hmap(smap))(moutpm)
      // mktupty keeps a single result type for a result sort mapped to several types.
      val mapresty = mktupty(resty.ap_hmap(smap))
      if ((mvaluepm eq mapmvaluepms) && (mvarpm eq mapmvarpms) && (moutpm eq mapmoutpms) && (resty eq mapresty)) mty
      else MethodType(mapmvaluepms, mapmvarpms, mapmoutpms, mapresty, thisparam)
  }

  def ap_mapping(symmaplist: List[Sortmap]): MethodType = this match {
    case mty@MethodType(mvaluepm, mvarpm, moutpm, resty, thisparam) =>
      val mapmvaluepms = smapcan((so: Type) => so.ap_mapping(symmaplist))(mvaluepm)
      val mapmvarpms = smapcan((so: Type) => so.ap_mapping(symmaplist))(mvarpm)
      val mapmoutpms = smapcan((so: Type) => so.ap_mapping(symmaplist))(moutpm)
      val mapresty = mktupty(resty.ap_mapping(symmaplist))
      if ((mvaluepm eq mapmvaluepms) && (mvarpm eq mapmvarpms) && (moutpm eq mapmoutpms) && (resty eq mapresty)) mty
      else MethodType(mapmvaluepms, mapmvarpms, mapmoutpms, mapresty, thisparam)
  }
}
