/*
 * Reloads a module's lemma base into the development graph. reload_module loads the base from the
 * module's lemma subdirectory, reloads, writes the project directory and marks the graph modified.
 * reload_current_module works on the open unit. It saves the graph and installs the new module
 * data and recomputed lemma hierarchy. It returns a new Devinfo carrying the updated unit info.
 */
package kiv.project

import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.util.Basicfuns._
import kiv.lemmabase.Basicfuns.load_dl_lemmabase_til_ok
import kiv.fileio.Directory

trait ModreloadDevinfo {
   this: Devinfo =>

   def reload_module (mod_name:Modulename) : Devgraph = {
      val dir = unitdir(mod_name)
      val lem_dir = Directory(lformat("~A~A",dir.truename,kiv.fileio.GlobalFileDirNames.lemma_subdirectory))
      val base = load_dl_lemmabase_til_ok(lem_dir,None,true)
      val new_dvg= base.reload_the_module(mod_name,dir,this)._3
      OutputFunctions.write_projectdir
      // The returned graph is flagged as modified; the caller receives it as the result.
      new_dvg.setDevmodified(true)
   }

   def reload_current_module : Devinfo = {
      val unit_info=get_unitinfo
      val sysinfo=unit_info.unitinfosysinfo
      val base=unit_info.unitinfobase
      val data=sysinfo.sysdatas
      val unit_name=unit_info.unitinfoname
      val mod_name=unit_name.name
      sysinfo.check_proofstate
      // Only modules can be reloaded; any other unit warns and fails before anything changes.
      if (!sysinfo.is_modulept) print_warning_fail("This is not a module.")
      val dir=data.moduledirectory

      val _ = devinfodvg
      val (dat_module,new_base,new_dvg)=base.reload_the_module(Modulename(mod_name),dir,this)
      DialogFct.write_status("Saving the project graph ...")
      val new_dvg1 = new_dvg.save_devgraph_til_ok

      val new_data=data.copy(datadata = dat_module)
      val new_sysinfo1=sysinfo.setSysdatas(new_data)
      // The hierarchy is computed from the reloaded base, not the old one held in unit_info.
      val new_sysinfo2=new_sysinfo1.compute_lemma_hierarchy_sysinfo(new_base)
      new_sysinfo2.restore_line
      new_dvg1.update_jgraph()
      val devinfo = this.copy(new_dvg1)
      // Both the system info and the base are replaced together, so the theorem base sent next
      // matches the reloaded module.
      val devinfo1 = devinfo.put_unitinfo(unit_info.copy(unitinfosysinfo = new_sysinfo2, unitinfobase = new_base))
      devinfo1.dlg_send_current_theorembase
      devinfo1
   }

}
