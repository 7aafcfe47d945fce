/*
 * Maintains a list of unit infos keyed by unit name, either replacing an entry in place or
 * appending it, or moving one to the front. It also reads the selected goal's sequent and goal
 * info from a unit's proof tree.
 */
package kiv.kivstate

import kiv.util.Basicfuns
import kiv.proof.Seq
import kiv.project.Unitname

object DevinfoFct {
  /**
   * Replaces only the first entry whose name matches and keeps the rest in order; with no match
   * the new info is appended at the end, e.g. putting d into [a,b] gives [a,b,d].
   */
  def put_unitinfo_h(unit_name: Unitname, unit_info: Unitinfo, unit_infos:List[Unitinfo]): List[Unitinfo] = {
    if (unit_infos.isEmpty) List(unit_info) else
      if (unit_name==unit_infos.head.unitinfoname) unit_info::unit_infos.tail else
	unit_infos.head::put_unitinfo_h(unit_name, unit_info, unit_infos.tail)
  }

  /* Moves the unitinfo with the given name to the front of the list. */
  def switch_unitinfo_h(unit_name : Unitname, unit_infos : List[Unitinfo]) : List[Unitinfo] =
    // Fails when the name is absent. Otherwise the others keep their order: switching c in [a,b,c]
    // gives [c,a,b].
    if (unit_infos.isEmpty) throw Basicfuns.fail else
      if (unit_name==unit_infos.head.unitinfoname) unit_infos
      else { val res = switch_unitinfo_h(unit_name, unit_infos.tail); res.head::unit_infos.head::res.tail }
}

trait DevinfoFctUnitinfo {
  self : Unitinfo =>

  /**
   * A current goal of 0 means no goal is selected; other goal numbers start at 1, hence selno-1
   * into the info list below.
   */
  def unitinfoseq : Seq = { val ctree = unitinfotreeinfo.treeinfotree; val selno = unitinfosysinfo.currentgoal;
  if (selno==0) Seq.null_seq else ctree prem selno }

  def unitinfogoalinfo : kiv.proof.Goalinfo = { val seq_info = unitinfotreeinfo.treeinfoinfos; val selno = unitinfosysinfo.currentgoal;
  if (selno==0) kiv.proof.Goalinfo.default_goalinfo else seq_info(selno-1) }

  def unitinfoseqinfo : List[kiv.proof.Goalinfo] = unitinfotreeinfo.treeinfoinfos

  def unitinfoctree : kiv.proof.Tree = unitinfotreeinfo.treeinfotree

}
