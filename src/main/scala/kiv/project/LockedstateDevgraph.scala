/*
 * Collects the units of an unmodified development graph that may enter locked state, normal
 * specifications and normal modules as unit names; a modified graph fails with an error instead.
 */
package kiv.project

import kiv.util.Basicfuns.print_error_anyfail

trait LockedstateDevgraph
{ self : Devgraph =>
  def possible_enter_locked_state_specs : List[Unitname] =
    if (devgraph_unmodifiedp) devspeclist.filter(_.devspec_normalp).map(x => Specname(x.specname))
    else print_error_anyfail("The development graph is modified! Exit and restart.")

  def possible_enter_locked_state_mods : List[Unitname] =
    if (devgraph_unmodifiedp) devmodlist.filter(
      _.devmod_normalp).map(x => Modulename(x.modname))
    else print_error_anyfail("The development graph is modified! Exit and restart.")

  def possible_enter_locked_state_units : List[Unitname] =
    // Specifications come before modules in the joined list.
    possible_enter_locked_state_specs:::possible_enter_locked_state_mods
}
