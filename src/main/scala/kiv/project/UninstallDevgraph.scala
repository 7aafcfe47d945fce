/*
 * Uninstalls specifications and modules from the development graph. The single-unit methods check
 * the unit's status and call devspec_uninstall or devmod_uninstall. For non-library units they
 * then delete the lock and theorem base files, rewrite the project directory and mark the graph
 * modified. uninstall_spec_ask runs uninstall_spec over a list of specs. It postpones specs whose
 * users are still installed and retries them after a success, so dependents are removed before the
 * specs they use.
 */
package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.gui.file.delete_til_ok
import kiv.printer.Prettyprint
import kiv.util.Basicfuns.{orl, print_error_fail}
import kiv.util.Primitive.detdifference

trait UninstallDevgraph { this: Devgraph =>

  import GlobalFileDirNames._

  /**
   * A unit in created state counts as not installed, and proved or locked units are refused. Both
   * checks come before devspec_uninstall, so a refused call leaves the graph unchanged. For a
   * non-library spec, the lock file is deleted before the lemma file in the unit's lemma
   * directory.
   */
  def uninstall_spec [A](spec_name : String, silentp : A) : Devgraph = { val dir = Specname(spec_name).localunitdir;
	                                                 val lem_dir = dir.lemmadir_dir
	                                                 val dev_spec = devget_spec(spec_name)
	                                                 val libp = dev_spec.libp;
                                                     if(dev_spec.specstatus.unitcreatedp)
                                                       print_error_fail("The specification is not installed.");
                                                     if(dev_spec.specstatus.unitprovedp || dev_spec.specstatus.unitlockedp)
                                                       print_error_fail("I can't uninstall a specification in proved/locked state.");
                                                     val dvg = devspec_uninstall(spec_name);
                                                     if(!libp) {
                                                       val lem_name = Directory.concdir(lem_dir.truename, global_lemma_filename);
                                                       val lockna = Directory.concdir(lem_dir.truename, directory_lock);
                                                       DialogFct.write_status("Deleting theorem base");
                                                       delete_til_ok(lockna);
                                                       delete_til_ok(lem_name) }
                                                     OutputFunctions.write_projectdir()
                                                     dvg.setDevmodified(true)
                                                   }


  /**
   * Same steps as uninstall_spec, but using the module's modstatus and devmod_uninstall; library
   * modules keep their theorem base files.
   */
  def uninstall_module [A](mod_name : String, silentp : A) : Devgraph = { val dev_mod = devget_mod(mod_name)
                                                      val dir = Modulename(mod_name).localunitdir;
                                                      val lem_dir = dir.lemmadir_dir;
                                                      val libp = dev_mod.libp;
                                                      if(dev_mod.modstatus.unitcreatedp)
                                                        print_error_fail("The module is not installed.");
                                                      if(dev_mod.modstatus.unitprovedp || dev_mod.modstatus.unitlockedp)
                                                        print_error_fail("I can't uninstall a module in proved/locked state.");
                                                      val dvg = devmod_uninstall(mod_name);
                                                      if(!libp) {
                                                        val lem_name = Directory.concdir(lem_dir.truename, global_lemma_filename);
                                                        val lockna = Directory.concdir(lem_dir.truename, directory_lock);
                                                        DialogFct.write_status("Deleting theorem base");
                                                        delete_til_ok(lockna);
                                                        delete_til_ok(lem_name) }
                                                      OutputFunctions.write_projectdir()
                                                      dvg.setDevmodified(true)
                                                    }


  // specs still used by installed specs are postponed to cont_l and retried after a successful uninstall
  def uninstall_spec_ask (spec_l : List[String], contp : Boolean, cont_l : List[String]) : Devgraph =
    // When the list is exhausted, postponed specs get another pass only if some uninstall
    // succeeded since the last pass (contp), so a pass without success ends the recursion.
    // Example: spec_l = [A, B] where B uses A: A is postponed, B is uninstalled and contp becomes
    // true, and the retry of [A] then finds no installed user.
    if(spec_l.isEmpty)
      if(contp) uninstall_spec_ask(cont_l, false, List())
      else this
    else {
      val used_specs = devusersof(spec_l.head);
      // Proceeds only when every user of the spec is already in created state, that is, not
      // installed.
      if(detdifference(used_specs, devcreatedspecs).isEmpty) {
        val spname = spec_l.head;
        DialogFct.write_status(Prettyprint.lformat("Uninstalling specification ~A.", spname));
        // When uninstall_spec fails, orl yields the fallback, which keeps the current graph and
        // reports false.
        val (test, new_dvg) = orl({val dvg = uninstall_spec(spname, false); (true, dvg)},
                                  {(false, this)});
        // After a failure, the spec and every spec using it are dropped from both lists for the
        // rest of the run; the Set serves as the filter predicate.
        val del_sp = if(test) Set[String]() else devallusing(spname) + spname;
	    val new_spec_l = if(test) spec_l.tail else spec_l.filterNot(del_sp);
        val new_cont_l = if(test) cont_l else cont_l.filterNot(del_sp);
        val new_contp = test || contp;
        new_dvg.uninstall_spec_ask(new_spec_l, new_contp, new_cont_l) }
      else uninstall_spec_ask(spec_l.tail, contp, spec_l.head :: cont_l) }

}
