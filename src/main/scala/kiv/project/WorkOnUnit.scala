/*
 * Loads the development graph and opens one unit for work, returning the updated Devinfo. A single
 * Devinfo value is passed through successive copies and update calls. The SMT config option is
 * set, signature and spec bases are refreshed, and the unit is loaded and made current. The global
 * signature is then set from the unit, and data, simplifier rules and tree info are refreshed.
 */
package kiv.project

import kiv.kivstate.Devinfo
import kiv.util._
import kiv.kivstate._
import kiv.signature._
import kiv.gui.DialogFct

object WorkOnUnit {

	def workonunit(unit_name: Unitname, use_smt: Boolean) : Devinfo = {
		val (optindevinfo) = Create.create_devinfo_load()
		// A None from loading becomes a Fileerror, so every later step can assume a loaded graph.
		val indevinfo = optindevinfo.getOrElse(throw new Fileerror(List("Could not load devgraph")))
		val coms : List[Devcommand] = List()
		val (close_winsp, davincip) = (true, false)
		// coms is the empty list, so nonintp is false here.
		val nonintp = coms.nonEmpty

		var devinfo : Devinfo = indevinfo.copy(nonintp = nonintp)
		devinfo = devinfo.add_currentdevcommands(coms)

		val dvg = indevinfo.devinfodvg
		val oldconfigs = devinfo.devinfoconfigs
		val oldopts = ConfigFct.get_config_opts(oldconfigs)
		// The SMT flag is adjoined when use_smt is set and removed otherwise, so the result never
		// depends on its previous state.
		val opts = if (use_smt) Primitive.adjoin("Config: Use SMT solvers", oldopts) else Primitive.remove("Config: Use SMT solvers", oldopts)
		val configs = ConfigFct.set_config_opts(opts, oldconfigs)
		devinfo = devinfo.copy(devinfoconfigs = configs)

		devinfo = devinfo.update_cursig_devinfo
		devinfo = devinfo.update_specbases_devinfo

		val old_unit : Option[Unitinfo] = if(devinfo.devinfocurrentunitp) Some(devinfo.get_unitinfo) else None
		devinfo = devinfo.load_unit(unit_name, false)

		// !!! Why do we need to do all this switching back and forth??
		devinfo = devinfo.switch_unitinfo(unit_name)
		val uinfo = devinfo.find_unitinfo(unit_name)
		devinfo = devinfo.copy(devinfocurrentunit = Some(uinfo.unitinfoname))
		// The current signature is set from the unit's cursig before the data, simplifier and tree
		// updates below run.
		GlobalSig.setcurrentsig_unchecked(uinfo.unitinfocursig)

		devinfo = devinfo.update_datas_devinfo
		devinfo = devinfo.update_simprules_switch_unit
		DialogFct.write_status("Update of simplifier rules ... done")
		devinfo = devinfo.update_treeinfo_switch_unit
		devinfo
	}

}
