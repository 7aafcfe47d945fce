/*
 * Renames a parsed machine's declarations, thread id, state lists, crash specification, data ASM
 * type, options and available submachines.
 */
package kiv.spec

import kiv.parser.Machine

trait ApplyMorphismMachine { this: Machine =>

  /** the machine with its declarations, state and sub machines renamed (its name stays) */
  def apply_morphism(morphism: Morphism): Machine = this match {
    // The single pattern takes all eleven fields apart. name and usedsubmachines are passed on
    // unchanged.
    case Machine(name, decllist, threadid, crash, dasmtype, state, localstate, ghoststate, options, availablesubmachines, usedsubmachines) =>
      Machine(name, decllist.map(_.ap_morphism_opdeclaration(morphism)), threadid.map(_.ap_morphism_xov(morphism)),
              crash.apply_morphism(morphism), dasmtype.apply_morphism(morphism),
              state.map(_.ap_morphism_xov(morphism)), localstate.map(_.ap_morphism_xov(morphism)),
              ghoststate.map(_.ap_morphism_xov(morphism)), options.map(_.apply_morphism(morphism)),
              availablesubmachines.map(_.apply_morphism(morphism)), usedsubmachines)
  }
}
