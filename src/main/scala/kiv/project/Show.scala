/*
 * Prints project overviews: installed modules with status and directory, and specifications with
 * status and library origin, in text columns.
 */
package kiv.project

import scala.collection.immutable.List

import kiv.util.Basicfuns._
import kiv.util._
import kiv.util.Primitive._
import kiv.gui.IOFunctions
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._

trait ShowDevinfo {
  this : Devinfo =>

  /**
   * Errors out if no modules exist; columns come from the first three elements of each entry, and
   * the trailing fail runs after the listing is shown.
   */
  def devinput_install_show_modules = {
    val dvg = devinfodvg;
    if (dvg.devmodlist.isEmpty) print_error_anyfail("I can't find any modules.");
    val ex_mods = dvg.devget_mod_and_status_and_path;
    val ex_strings =
      ex_mods map (x =>
                    lformat("~5T~A~30T~A~52T~A", x.head, x.tail.head, x.tail.tail.head));
    print_info("All modules with directories",
               lformat("~{~A~%~}", ex_strings));
    fail

  }
  def devinput_install_show_specs = {
      val dvg = devinfodvg;
      dvg.install_show_specs_dvg
  }

  def devinput_project_help = devproject_help

  def devinput_export_devgraph = {
    val file = kiv.fileio.file.resolveKIVPath("devgraph.png")
    kiv.gui.DialogFct.dialog_export_devgraph(file)
  }

}

trait ShowDevgraph {
  this : Devgraph =>

  /**
   * Each specification pairs with its status text plus a library note when from a library; pairs
   * are sorted, and the name column is 3 wider than the longest name, so 8 gives 11.
   */
  def install_show_specs_dvg = {
    val dev_specs = devspeclist ;
    val li1 = dev_specs map (x =>
      (x.specname,
        IOFunctions.pp_unitstatus(x.specstatus)::(if(x.libp)List(lformat("library (~A)", x.libname)) else Nil)));
    val li = ListFct sort_stringpairs li1;
    val len = 3 + maxlist(li map (_._1.length));
    val strs =
      li map (x =>
        lformat("~5T~VA~{~A~^, ~}", len, x._1, x._2));
    print_info_anyfail("All specifications",
                       lformat("~{~A~%~}", strs))
  }
}
