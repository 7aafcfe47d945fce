/*
 * Loads proof units (specifications and modules) into the development state and switches the
 * current unit among them, passing the state along as updated Devinfo values built with copy and
 * put_unitinfo. devinput_work_on_unit_arg is the central path: it saves the project graph, writes
 * the old unit's lemma base into the spec bases, loads the new unit, makes it current, completes
 * its datas, refreshes simplifier rules and tree infos, and updates windows and dialogs. The
 * selection commands gather candidate names, ask through a button list when needed, and delegate
 * to it. Closing a unit first moves away from it if it is current.
 */
package kiv.project

import kiv.gui.{DialogFct, OutputFunctions}
import kiv.kivstate.{Devinfo, Noproofstate, Systeminfo, Unitinfo}
import kiv.kivstate.ConfigFct.get_config_opts
import kiv.lemmabase.{Lemmabase, Speclemmabasefct}
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Modulelemmapt, Predlogiclemmapt, Seq, Treeinfo}
import kiv.signature.GlobalSig.setcurrentsig_unchecked
import kiv.util.Basicfuns._
import kiv.util.ListFct.sort_strings
import kiv.util.Primitive.{find, remove}

/**
 * The self-type gives every method direct access to Devinfo's fields and methods such as
 * get_unitinfo and put_unitinfo.
 */
trait LoadDevinfo{
self : Devinfo => 

/**
 * orl pairs a lookup of an existing unitinfo, which yields self unchanged, with a builder that
 * creates datas, sysinfo and unitinfo for the unit and stores it.
 */
def load_unit (unit_name : Unitname, with_lockingp : Boolean, no_specbases : Boolean = false, optbase : Option[Lemmabase]=None) : Devinfo  = {
orl(() => { find_unitinfo(unit_name); self}, () => {

	// Step 1: Create devdatas and import base
	val dvg = self.devinfodvg
	// The datas may still be incomplete here; update_datas_devinfo completes them later, once the
	// unit is current.
	val (data, base, devinfo3) = create_devdatas_incomplete(unit_name, with_lockingp, no_specbases, optbase)
	// Step 2: Create sysinfo
	val sysinfo = Systeminfo.default_sysinfo.setProvedstatep(devinfo3.devinfodvg.unit_provedp(unit_name)).setSysunitname(unit_name).
	              setSysstate(new Noproofstate(false)).setProoftype(if (unit_name.modulenamep) {
	              Modulelemmapt;} else {Predlogiclemmapt;}).setAllrulebags(kiv.rule.KivRules.rules).
	              setAllheuristics(kiv.heuristic.KivHeuristics.cosi_heuristics()).setSysdatas(data)
	// Step 3: Create unitinfo
	val recdefs = if (unit_name.specnamep && !no_specbases) {val spbases = data.speclemmabases
		val sp = dvg.get_spec_dvg(unit_name.name)
		val ilb = Speclemmabasefct.augment_base_to_instbase(unit_name.name, base, spbases, sp); ilb.instlbrecdefs;} else Nil
	val cur_sig = dvg.get_unitsig_dvg(unit_name)
	val unit_info = new Unitinfo(unit_name, sysinfo, new Treeinfo(Seq.null_seq, Nil), base, recdefs, cur_sig, Nil, Nil)
	// Step 4: Add unitinfo to devinfo
	devinfo3.put_unitinfo(unit_info)
})}

/**
 * Works on the current unit; when its datas are already complete, self is returned unchanged.
 */
def update_datas_devinfo  : Devinfo   =  {
	val unit_info = self.get_unitinfo; val sysinfo = unit_info.unitinfosysinfo; val datas = sysinfo.sysdatas
	val filename = self.unitdir(unit_info.unitinfoname).truename
	if(datas.datasincompletep) {
		val base0 = unit_info.unitinfobase
     	// Completion can also change the lemma base and the Devinfo, so both the new base and
     	// devinfo0 are used instead of the old ones.
     	val (datas1, base, devinfo0) = datas.make_devdatas_complete(base0, self)
       val sysinfo1 = sysinfo.setSysdatas(datas1)
      var devinfo = devinfo0.put_unitinfo(unit_info.copy(unitinfosysinfo =  sysinfo1, unitinfobase =  base))
		// Config settings are applied again after the sysinfo has been replaced.
		devinfo = devinfo.configs_adjust_sysinfo
		devinfo}
	else self
}

/**
 * Propagates the current spec unit's lemma base into all spec lemma bases. For a module unit or an
 * unmodified base the first branch throws fail, and the fallback returns self unchanged.
 */
def update_specbases_devinfo : Devinfo = {
orl(() => {
	val unit_info = self.get_unitinfo; val cur_name = unit_info.unitinfoname; val sysinfo = unit_info.unitinfosysinfo
    if (cur_name.modulenamep || !sysinfo.basemodifiedp) throw fail else {
     val cur_spec = cur_name.name; val old_bases = self.devinfobases
	 val new_bases = Speclemmabasefct.subst_in_all_speclemmabases_unitinfo(cur_spec,
			  unit_info.unitinfobase, old_bases, self.devinfounits,  self.devinfodvg)
 self.copy(devinfobases = new_bases)}}, () => self)
}

/**
 * Rebuilds the current unit's tree infos, removing the pl-simplify heuristic info from each entry,
 * and stores the unit again.
 */
def update_treeinfo_switch_unit  : Devinfo =  {
	val unit_info = self.get_unitinfo;  val cur_name = unit_info.unitinfoname
    val sysinfo = unit_info.unitinfosysinfo;  val dvg = self.devinfodvg
    val old_data = sysinfo.sysdatas
  val new_data = old_data
  val sysinfo1 = sysinfo.setSysdatas(new_data)
	val ginfos = unit_info.unitinfotreeinfo.treeinfoinfos.map(x => x.remove_pl_simplify_lheuinfo)
	val new_treeinfo = unit_info.unitinfotreeinfo.copy(treeinfoinfos =  ginfos)
	self.put_unitinfo(unit_info.copy(unitinfosysinfo =  sysinfo1, unitinfotreeinfo =  new_treeinfo))
}

/**
 * Makes unit_name the current unit, loading it if needed. Asking for the unit that is already
 * current returns self before any saving or loading.
 */
def devinput_work_on_unit_arg (unit_name : Unitname, optbase : Option[Lemmabase]=None) : Devinfo = {
val old_dvg = self.devinfodvg
val check_libp = self.no_work_on_libraryp

	// Library units are refused only when working on library units is disabled.
	if(check_libp && old_dvg.unit_lib_p(unit_name))
		print_info_fail("Sorry, you are not allowed to work on library units.", "")
  
	if(self.devinfocurrentunitp) {
		val unitname = self.devinfocurrentunit
		if(unit_name == unitname) return self
	}
	// Step 1: Store the project graph
	val dvg = if(old_dvg.devmodified) {
		DialogFct.write_status("Saving project graph ...")
		val saved = old_dvg.save_devgraph_til_ok
		DialogFct.write_status("Saving project graph ... done")
		saved
	} else old_dvg
	var devinfo = self.copy(devinfodvg = dvg)
	devinfo = devinfo.update_cursig_devinfo

	// Step 1.1: Store the spec-lemma bases
    devinfo = devinfo.update_specbases_devinfo
	// The old unit is captured before switching so its tree windows can be hidden later.
	val old_unit = if(devinfo.devinfocurrentunitp) Some(devinfo.get_unitinfo) else None

	// Step 2: Load the new unit if necessary
	val with_lockingp =  ! (get_config_opts(devinfoconfigs) contains "Single User: Ignore all locks")
	devinfo = devinfo.load_unit(unit_name, with_lockingp, optbase = optbase)

	// Step 3: Switch to the new unit, set the current unit and create the treeinfos
	devinfo = devinfo.switch_unitinfo(unit_name)
	// After the switch the unit is looked up by name and recorded as current, so get_unitinfo
	// refers to it from here on.
	var unit_info = devinfo.find_unitinfo(unit_name); devinfo = devinfo.copy(devinfocurrentunit = Some(unit_info.unitinfoname))
	// The global signature is set to the new unit's signature before datas and simplifier rules
	// are updated.
	setcurrentsig_unchecked(unit_info.unitinfocursig)
	
    devinfo = devinfo.update_datas_devinfo  // completes the datas if they are incomplete
	devinfo = devinfo.update_simprules_switch_unit
	
	DialogFct.write_status("Update of simplifier rules ... done")

	// Step 4: Update the treeinfos
	devinfo = devinfo.update_treeinfo_switch_unit
	unit_info = devinfo.get_unitinfo
	
	// Step 5: Hide treewindows and switch to the new ones
	if (old_unit.isDefined &&  devinfo.devinfoswitchwindowsp)
		old_unit.get.unitinfosysinfo.hide_treewins
	devinfo.switch_windows
	
	// Step 6: Send the open units, the unit summary and the theorem base
	devinfo.dlg_send_open_units
	devinfo.dlg_send_current_unit_summary
	devinfo.dlg_send_current_theorembase
	devinfo
}

def devinput_switch_unit_arg (unit_name : Unitname) : Devinfo  = devinput_work_on_unit_arg (unit_name)

def devinput_work_on_unit : Devinfo  = {
	val dvg = self.devinfodvg
	// Specs come first and modules after, each sorted by name; with specs A, B and module M,
	// choosing the third button gives res 3 and selects all_units(2), module M.
	val all_specs = sort_strings(dvg.devinstalledspecs); val all_mods = sort_strings(dvg.devinstalledmods)
	val all_units : List[Unitname]  = all_specs.map(new Specname (_)) ::: all_mods.map(new Modulename (_))
	if (all_units.isEmpty) print_info_fail("There are no units to work on.", "")
	val res = OutputFunctions.print_buttonlist("Work on", lformat("Select the unit to work on.", Nil), all_units.map(_.pp_unitname))._1
	val sel_unit = all_units(res -1)
	devinput_work_on_unit_arg (sel_unit)
}

def devinput_work_on_loaded_unit : Devinfo = {
val lo_unitinfos = self.devinfounits; val lo_unitnames = lo_unitinfos.map{_.unitinfoname}
val curr_unitname = self.devinfocurrentunit
if(lo_unitnames.isEmpty) print_info_fail("There are no units to work on.", "")
// When only the current unit is loaded there is nothing else to switch to, so the full list of
// installed units is offered instead.
if(lo_unitnames == List(curr_unitname)) return devinput_work_on_unit
val rest_unitnames = remove(curr_unitname, lo_unitnames)
// With exactly one other loaded unit it is opened directly, without a dialog.
if(rest_unitnames.length == 1) devinput_work_on_unit_arg(rest_unitnames.head)
else { 	val runames_sorted = rest_unitnames.sortWith({case (un1, un2) => un1.pp_unitname < un2.pp_unitname})
		val ppnames = runames_sorted.map(_.pp_unitname)
		val res = OutputFunctions.print_buttonlist("Work on", lformat("Select the unit to work on.", Nil), ppnames)._1
		val sel_unitname = runames_sorted(res -1)
		devinput_work_on_unit_arg(sel_unitname)}
}

def devinput_work_on_module : Devinfo  =  {
	val dvg = self.devinfodvg; val ex_mods = dvg.devinstalledmods
	val ex_names = sort_strings(ex_mods)
	if (ex_names.isEmpty) print_info_fail("There are no modules.", "")
	// A single module is chosen without a dialog; otherwise the second part of the button result,
	// the selected name, is used.
	val res = if (1 == ex_names.length) ex_names.head else
		OutputFunctions.print_buttonlist("Work on", "Work on which module?", ex_names)._2
	if (dvg.devget_mod(res).devmod_invalidp) print_error_fail("The module is invalid, please reload the module before work on.")
	val unit_name = new Modulename (res)
	devinput_work_on_unit_arg(unit_name)
}
	
def devinput_work_on_specification : Devinfo  =   {
	val dvg = self.devinfodvg; val ex_specs = dvg.devinstalledspecs
	val ex_names = sort_strings(ex_specs)
	if (ex_names.isEmpty) print_info_fail("There are no specifications.", "")
	val res = if (1 == ex_names.length) ex_names.head else
		OutputFunctions.print_buttonlist("Work on", "Work on which specification?", ex_names)._2
	// Invalid specifications are rejected before any switching starts.
	if (dvg.devget_spec(res).devspec_invalidp) print_error_fail("The specification is invalid, please reload it before work on.")
	val unit_name = new Specname (res)
	devinput_work_on_unit_arg(unit_name)
}
 
def devinput_close_unit_arg (unit_name : Unitname) : Devinfo = {
  val units = self.devinfounits;  val unit_names = units.map(_.unitinfoname)
  // Fails when no units are loaded or unit_name is not among them; closing the last loaded unit
  // discards all units instead.
  if (0 == units.length || !(unit_names contains unit_name)) throw fail
  if (1 == units.length) return devinput_discard_all_units_arg
  ok_to_discard_unit(unit_name) 
  // When the closed unit is current, the first other loaded unit becomes current before removal.
  var devinfo = if(self.devinfocurrentunitp && (unit_name == self.devinfocurrentunit)){
    	      val new_unit = find((name:Unitname) =>  name != unit_name, unit_names)
              devinput_work_on_unit_arg(new_unit)} else self
  devinfo = devinfo.remove_unitinfos(List(unit_name))
  devinfo.dlg_send_open_units
  devinfo}
 
  def devinput_close_unit : Devinfo  =  { 
 // Closing without a current unit fails.
 if(!self.devinfocurrentunitp) throw fail ;
    devinput_close_unit_arg(self.devinfocurrentunit)} 
 
}
