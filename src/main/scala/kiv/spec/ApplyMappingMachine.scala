/*
 * Maps a whole machine under a mapping, component by component. Declarations, thread id, crash
 * specification, ASM type, state, local and ghost state, options and available submachines are all
 * mapped. The name and the used submachines are kept.
 */
package kiv.spec

import kiv.parser.Machine
import kiv.prog._

trait ApplyMappingMachine{ this: Machine =>

  def apply_mapping(mapping : Mapping, genvars : List[kiv.expr.Xov], actvars : List[kiv.expr.Xov], hmap:Sigmap) : Machine = this match {
    case Machine(name,decllist,threadid,crash,dasmtype,state,localstate,ghoststate,options,availablesubmachines,usedsubmachines) => {
      // Each mapped declaration is cast to Opdeclaration0, so a result of another declaration
      // class fails with ClassCastException.
      val newdecllist = decllist.map(_.apply_mapping(mapping,genvars,actvars).asInstanceOf[Opdeclaration0])
      val newthreadid = threadid.map(_.apply_mapping_xov(hmap))
      val newcrash = crash.apply_mapping(mapping,genvars,actvars,hmap)
      val newdasmtype = dasmtype.apply_mapping(mapping,genvars,actvars,hmap)
      val newstate = state.map(_.apply_mapping_xov(hmap))
      val newlocalstate = localstate.map(_.apply_mapping_xov(hmap))
      val newghoststate = ghoststate.map(_.apply_mapping_xov(hmap))
      val newoptions = options.map(_.apply_mapping(hmap))
      val newavailablesubmachines = availablesubmachines.map(_.apply_mapping(mapping,genvars,actvars,hmap))
      val newusedsubmachines = usedsubmachines
      Machine(name, newdecllist, newthreadid, newcrash, newdasmtype, newstate, newlocalstate, newghoststate, newoptions, newavailablesubmachines, newusedsubmachines)
    }
  }

}
