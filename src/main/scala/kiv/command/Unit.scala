/*
 * Extends Devinfo with unit-level commands: viewing and reloading config files, queuing command
 * sequences that bring theorems in from another unit or apply a lemma, and formatting config lists
 * for display. Each operation returns a new Devinfo through copy or setters instead of changing
 * the current one. Adding theorems works by queuing, in order: switch to the unit, load new
 * theorems, save, go back to the previous unit or close this one, then set the window flag.
 */
package kiv.command

import kiv.rule._
import kiv.proof._
import kiv.printer.prettyprint._
import kiv.project.Unitname
import kiv.communication.{ApplyRuleArgCommand, CloseUnitCommand, FileSaveCommand, LoadNewTheoremsCommand, SwitchWindowsFlagCommand, WorkOnUnitCommand}
import kiv.kivstate.{Devinfo, Goalstate, Noproofstate}
import kiv.util.Basicfuns._
import kiv.fileio.LoadFct
import kiv.instantiation.Instlist

trait UnitDevinfo {

  self : Devinfo =>

  import kiv.kivstate.ConfigFct._

  /* unit operations */
  def devinput_set_switchwindowsflag : Devinfo = copy(switchwindowsflag = true)

  def devinput_view_configs = {
    val sysinfo = devinfosysinfo
    val configs = sysinfo.sysdatas.dataconfigs
    val dev_configs = devinfoconfigs
    print_info_anyfail(lformat("~%Project config file: ~A", unit.print_configs(dev_configs)),
      lformat("Unit config file: ~A", unit.print_configs(configs)))
  }

  /**
   * Reads the config file from the module directory, with a warning path when the unit has none,
   * and stores it in the sysdatas.
   */
  def devinput_reload_configs : Devinfo = {
    var sysinfo = devinfosysinfo
    val datas = sysinfo.sysdatas
    val old_configs = datas.dataconfigs
    val configs = orl(LoadFct.load_config_file_if_exists(datas.moduledirectory),
      print_warning_anyfail("The current unit has no config file."))
    sysinfo = sysinfo.setSysdatas(datas.copy(dataconfigs = configs))
    // Simplifier data is rebuilt only when the simplifier part of the config actually changed.
    if (get_config_simp(old_configs) != get_config_simp(configs))
      sysinfo = sysinfo.adjust_sysinfo_simpstuff(devinfobase, devinfodvg)
    var devinfo = set_devinfosysinfo(sysinfo)
    devinfo = devinfo.configs_adjust_sysinfo
    /* heuristics are only reinitialized when a proof is open */
    if(sysinfo.sysstate.isInstanceOf[Noproofstate])
      devinfo
    else
      devinfo.init_heuristics(sysinfo.currentheuristics)
  }

  def devinput_add_theorem_unit_arg(unit_name: Unitname) : Devinfo = {
    val currp = devinfocurrentunitp
    val workoncom = new WorkOnUnitCommand(unit_name)
    // When a unit is current, the sequence returns to it at the end; otherwise the unit just
    // opened is closed again.
    val reworkoncom = if (currp) new WorkOnUnitCommand(devinfocurrentunit) else new CloseUnitCommand(unit_name)
    val cmds = List(workoncom, new LoadNewTheoremsCommand, new FileSaveCommand, reworkoncom, new SwitchWindowsFlagCommand)
    val qual1 = set_current_devcommands(cmds)
    qual1.copy(switchwindowsflag = false)
  }

  def devinput_add_theorem_unit : Devinfo = {
    print_warning_anyfail("devinput-add-theorem-unit not yet implemented")
  }

  def devinput_apply_lemma_arg(lem_name:String) = {
    val sysinfo = devinfosysinfo
    // Any state other than Goalstate takes the warning path, so no command is queued without a
    // goal.
    val _ = sysinfo.sysstate match {
      case _: Goalstate => ()
      case _ => print_warning_fail("You need a current goal to apply a lemma.")
    }
    val cmd_param = new Applyrulecmdparam(false, "apply lemma", new ApplyLemmaarg(None, lem_name, Seq.null_seq, new Instlist(Map(), Map()), false),
      GoalinfoFct.interactive_heu, Oktestres)
    var cmd = new ApplyRuleArgCommand(cmd_param)
    add_currentdevcommands(List(cmd))
  }

}

object unit {

  /**
   * An empty list gives "No configuration". The keys heuristics, options and configs print only
   * the head of their value list, simplifier prints every list as space-separated items, and any
   * other key prints the raw pair.
   */
  def print_configs[A](configs : List[(String, List[A])]): String =
      if(configs.isEmpty)
        "No configuration"
      else
        lformat("~2%~{~A~%~}", configs.map(x =>
          if (x._1 == "heuristics:")
            lformat("  heuristics:~2%~{     ~A~%~}", x._2.head)
          else if (x._1 == "options:")
            lformat("  options:~2%~{     ~A~%~}", x._2.head)
          else if (x._1 == "configs:")
            lformat("  configs:~2%~{     ~A~%~}", x._2.head)
          else if (x._1 == "simplifier:")
            lformat("  simplifier:~2%~{     ~{~A ~}~%~}", x._2)
          else
            lformat("~A", x)
        ))

}
