/*
 * Runs the top-level project loop. It loads the projects file, opens the main window, then
 * repeatedly reads a toplevel command and applies it to the projects file and the current project
 * list. The list that comes back is carried into the next round. Selecting or creating a project
 * switches into its directory, runs a session there, switches back and reloads the list sorted by
 * name. A failing command is reported and the old list kept, while an exit error ends the loop.
 */
package kiv.kivstate

import kiv.communication._
import kiv.fileio.GlobalFileDirNames._
import kiv.fileio._
import kiv.gui._
import kiv.printer.Prettyprint._
import kiv.project._
import kiv.spec.InstallSkels._
import kiv.util.Basicfuns._
import kiv.util._

import java.lang.System._
import scala.annotation.tailrec

object Cosi {
   def kiv_select_project(dir : String) {
    // The working directory is saved and restored in the finally so that relative paths after the
    // session resolve as before, even if the session throws.
    try {val cdir = kiv.fileio.file.pwd
	      kiv.fileio.file.cd(dir)
	      try StartKIV.startdcosi
	      finally kiv.fileio.file.cd(cdir)
    } catch {case x => println("in kiv_select_project: caught " + x); x.printStackTrace(out)}
      finally {DialogFct.window("WindowKIV", "", null)}
  }

   /**
    * Returns the projects read again after the session (it may have renamed its project).
    */
   def kiv_select_ask(projects_file: String, pros : List[Project]) : List[Project] = {
    kiv_select_project(IOFunctions.select_project_dir(pros))
    reload_projects(projects_file, pros)
  }

  /** The projects of the projects file, sorted by name (pros if it cannot be read). */
  def reload_projects(projects_file: String, pros: List[Project]): List[Project] =
    orl(() => kiv.gui.file.load_cosi_projects_file_til_ok(projects_file).sortWith((x, y) => x.name < y.name), () => pros)

  def kiv_create_project_ask_both(projects_file:String, pros:List[Project]) : List[Project] = {
    val ex_names = pros.map((p:Project) => p.name)
    val pro_name = OutputFunctions.read_new_name("Project Name", lformat("Enter a name for the new project:"), ex_names)

    val pro_dir = Edit.read_and_create_new_directory(Directory(lformat("?/~A", pro_name)), devgraph_file_name)
    kiv.gui.file.create_dir_til_ok(Directory(Directory.concdir(pro_dir, doc_directory)))
    val dvg = Devgraph.default_devgraph(pro_name).setProjectpath(pro_dir)
    val pro_ty = "normal"

    dvg.save_devgraph_dir_til_ok(Directory(pro_dir))
    kiv.gui.file.overwrite_til_ok(config_project_skel,lformat("~A/~A", pro_dir, config_file_name))
    DialogFct.select_elem("Comment", "Enter a comment for the project (it's purpose ...)", Nil, false)
    // Each project takes one line in the projects file, with the name, directory and type padded
    // to 29, 49 and 8 columns.
    kiv.gui.file.add_to_cosi_projects_file_til_ok(lformat("~29A ~49A ~8A~%", pro_name, pro_dir, pro_ty), projects_file)
    val new_pros = pros :+ Project(pro_name, pro_dir, pro_ty)
    // The project list is returned even if opening the new project fails; it is read again after
    // the session (which may have renamed the project).
    orl(() => kiv_select_project(pro_dir), () => ())
    reload_projects(projects_file, new_pros)
  }

   def kiv_create_project_ask(projects_file:String, pros: List[Project]) : List[Project] =
    kiv_create_project_ask_both(projects_file, pros)

  @tailrec
   def starth(projects_file : String, pros: List[Project]) : Unit = {
    DialogFct.write_sysstate(Idle)
    // The command is held outside the try so that the error message can name the command that
    // failed.
    var cmd : ToplevelCommand = null
    val new_pros : List[Project] = try {
        cmd = DialogFct.read_toplevelcommand
	      val kivti = cmd(TopDevinfo(projects_file, pros))
        kivti match {
          case TopDevinfo(_, new_pros) => new_pros
        }
      }
      catch { case Failure => pros
	            case Stoperror => DialogFct.write_status("Stop button pressed ..."); pros
	            // Returning here is the only way out of the loop.
	            case Exiterror => return
	            case cc : Cancelerror => print_error(lformat("~A", cc)); pros
	            case e => if(e==null) throw e
                    else {print_error(lformat("The following error occurred during ~A:~2%~A", cmd, e)); pros}
            }
    // This is a tail call, so the stack does not grow as commands are processed.
    starth(projects_file, new_pros)
  }

   def start(): Unit = {
    val file = cosi_projects_file_name
    val pros = kiv.gui.file.load_cosi_projects_file_til_ok(file)
    val spro = pros.sortWith((x, y) => x.name < y.name)
    DialogFct.window("WindowKIV", "", null)
    starth(file, spro)
  }
}
