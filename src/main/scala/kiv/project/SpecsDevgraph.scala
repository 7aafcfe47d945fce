package kiv.project

import kiv.spec.Spec
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint._

trait SpecsDevgraph { this: Devgraph =>

  /***************************************
  functions for maintaining the development graph with specifications
  ***************************************/

  def devspec_create(dvname : String, used_specs : List[String], dvpath : String) : Devgraph = {
    // Specification names must be unique.
    if (devspec_existsp(dvname))
      print_error_fail(lformat("A specification ~A already exists.", dvname))
    add_unit_dvgandjgraph(Devspec(dvname, dvpath, used_specs, false, "", "", Unitcreated, None))
  }

  def devset_spec(spec_name : String, dvspec : Devspec) : Devgraph =
    update_unit_dvgandjgraph(dvspec)

  /** Puts the specification into the entry; name, status and used specs stay. */
  def devspec_put(spec_name : String, new_spec : Spec) : Devgraph = {
    val dev_spec = devget_spec(spec_name)
    devset_spec(spec_name, dev_spec.copy(specspec = Some(new_spec)))
  }

  /**
   * The specification with its sub specifications taken from the graph (so that every spec of the
   * graph is shared by its users). Fails with a message if a used spec is not installed.
   */
  def devspec_with_graph_subspecs(spec_name : String, new_spec : Spec, silentp : Boolean) : Spec = {
    val used = new_spec.subspeclist.map(_.specname)
    val missing = used.filter(na => !devspec_existsp(na) || devget_spec(na).specspec.isEmpty)
    if (missing.nonEmpty) {
      if (silentp) fail
      else print_error_fail(lformat("Install specification ~A: the used specifications ~{~A~^, ~} are not installed.",
                                    spec_name, missing))
    }
    if (used.isEmpty) new_spec
    else new_spec.replace_subspecs(used.map(na => devget_spec(na).specspec.get))
  }

  /** Replaces the specification of an entry (e.g. when only comments changed); the status stays. */
  def devspec_replace(spec_name : String, new_spec : Spec, silentp : Boolean) : Devgraph =
    devspec_put(spec_name, devspec_with_graph_subspecs(spec_name, new_spec, silentp))

  /**
   * Installs the specification: the entry gets it, the names of the specs it uses and the status
   * installed. Only created or invalid entries can be installed, unless always is set. With
   * replacep the sub specifications are taken from the graph.
   */
  def devspec_install_gen(spec_name : String, new_spec : Spec, always : Boolean, replacep : Boolean,
                          silentp : Boolean) : Devgraph = {
    val dev_spec = devget_spec(spec_name)
    val status = dev_spec.specstatus
    if (!always && !(status.unitcreatedp || status.unitinvalidp)) {
      if (silentp) fail
      else print_error_fail(lformat("Install specification ~A: The specification is already installed.", spec_name))
    }
    val used = new_spec.subspeclist.map(_.specname)
    val notok = used.filter(na => !devspec_existsp(na) || !devget_spec(na).devspec_okp)
    if (notok.nonEmpty) {
      if (silentp) fail
      else print_error_fail(lformat("Install specification ~A: the used specifications ~{~A~^, ~} are not installed.",
                                    spec_name, notok))
    }
    val the_spec = if (replacep) devspec_with_graph_subspecs(spec_name, new_spec, silentp) else new_spec
    val new_dev_spec = dev_spec.copy(specusing = used, specstatus = Unitinstalled, specspec = Some(the_spec))
    update_unit_dvgandjgraph(new_dev_spec)
  }

  def devspec_install(spec_name : String, new_spec : Spec, silentp : Boolean) : Devgraph =
    devspec_install_gen(spec_name, new_spec, false, true, silentp)

  def devspec_install_noreplace(spec_name : String, new_spec : Spec, silentp : Boolean) : Devgraph =
    devspec_install_gen(spec_name, new_spec, false, false, silentp)

  def devspec_install_always(spec_name : String, new_spec : Spec, silentp : Boolean) : Devgraph =
    devspec_install_gen(spec_name, new_spec, true, true, silentp)

  def devspec_uninstall(spec_name : String) : Devgraph = {
    val dev_spec = devget_spec(spec_name)
    if (!(dev_spec.specstatus.unitinstalledp || dev_spec.specstatus.unitinvalidp))
      print_error_fail(lformat("Uninstall specification ~A: The specification must be either installed or invalid.", spec_name))
    update_unit_dvgandjgraph(dev_spec.copy(specstatus = Unitcreated, specspec = None))
  }

  def devspec_delete(spec_name : String) : Devgraph = {
    val dev_spec = devget_spec(spec_name)
    // Only specifications still in created status may be deleted.
    if (!dev_spec.specstatus.unitcreatedp)
      print_error_fail(lformat("Delete: Specification ~A is installed.", spec_name))
    del_unit_dvgandjgraph(Specname(spec_name))
  }

  /** Removes the edges from a created specification to the given used specifications. */
  def devspec_delete_usedspecs(spec_name : String, del_specs : List[String]) : Devgraph = {
    val dev_spec = devget_spec(spec_name)
    if (!dev_spec.specstatus.unitcreatedp)
      print_error_fail(lformat("Delete edges: Specification ~A is installed.", spec_name))
    update_unit_dvgandjgraph(dev_spec.copy(specusing = dev_spec.specusing.filterNot(del_specs.contains)))
  }

  def devspec_mknormal(spec_name : String) : Devgraph = {
    val dvspec = devget_spec(spec_name)
    val new_status = dvspec.specstatus match {
      // A created spec stays created; any other status is reset.
      case s if s.unitcreatedp => s
      case _ => Unitinstalled
    }
    update_unit_dvgandjgraph(dvspec.copy(specstatus = new_status))
  }

  def devspec_mkinvalid(spec_name : String) : Devgraph = {
    val dvspec = devget_spec(spec_name)
    val new_status = dvspec.specstatus match {
      case s if s.unitcreatedp => s
      case _ => Unitinvalid
    }
    update_unit_dvgandjgraph(dvspec.copy(specstatus = new_status))
  }

  def devspec_mkproved(spec_name : String) : Devgraph = {
    val dvspec = devget_spec(spec_name)
    val new_status = dvspec.specstatus match {
      // Created and invalid specs keep their status.
      case s if (s.unitcreatedp || s.unitinvalidp) => s
      case _ => Unitproved
    }
    update_unit_dvgandjgraph(dvspec.copy(specstatus = new_status))
  }

  def devspec_mklocked(spec_name : String) : Devgraph = {
    val dvspec = devget_spec(spec_name)
    val new_status = dvspec.specstatus match {
      case s if (s.unitcreatedp || s.unitinvalidp) => s
      case _ => Unitlocked
    }
    update_unit_dvgandjgraph(dvspec.copy(specstatus = new_status))
  }

}
