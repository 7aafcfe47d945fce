package kiv.kivstate

import kiv.communication.CosiCommand
import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct, file}
import kiv.gui.{DialogFct, OutputFunctions}
import kiv.printer.Prettyprint.lformat
import kiv.project.DevgraphFct
import kiv.util.{Basicfuns, Exiterror, Failure, Stoperror}

import scala.annotation.tailrec

/**
 * Starting the engine: startdcosi works on the project in the working directory (see
 * file.cd), start_ncosi starts the system (with the project selection when the working
 * directory holds no project).
 */
object StartKIV {

  /**
   * The state for the project in the working directory: its development graph, its config file
   * and the known projects; the commands are run first, without the user.
   */
  def load_devinfo(commands: List[CosiCommand]): Devinfo = {
    DialogFct.write_status("Loading the development graph ...")
    val dvg = DevgraphFct.load_devgraph_til_ok()
    val configs = Basicfuns.orl(() => LoadFct.load_config_file_if_exists(Directory(file.pwd)), () => Nil)
    val projects = Basicfuns.orl(() => kiv.gui.file.load_cosi_projects_file_til_ok(GlobalFileDirNames.cosi_projects_file_name), () => Nil)
    DialogFct.write_status("Loading the development graph ... done")
    Devinfo.initial_devinfo(dvg, configs, projects, commands)
  }

  /** Set when the user leaves the system (ExitKIV): the command loop ends after the step. */
  @volatile private var exit_requested: Boolean = false

  def request_exit(): Unit = { exit_requested = true }

  /** The last command loop ended because the user left the system. */
  @volatile private var exited: Boolean = false

  /**
   * The command loop: each step runs heuristics, a queued command or a command of the user
   * (ControlloopDevinfo.apply_a_command). When the queue is empty, the engine waits for the user
   * again. The loop ends when the user leaves the system.
   */
  @tailrec
  def command_loop(devinfo: Devinfo): Unit = {
    val next: Option[Devinfo] =
      if (exit_requested) { exit_requested = false; exited = true; None }
      else try { Some(devinfo.apply_a_command) }
      catch {
        case Exiterror => exited = true; None
        case Failure => Some(devinfo)
        case Stoperror => DialogFct.write_status("Stop button pressed."); Some(devinfo)
      }
    next match {
      case None => ()
      case Some(_) if exit_requested => exit_requested = false; exited = true
      case Some(d) =>
        val d1 = if (d.devinfocurrentcommands.isEmpty && d.devinfononinteractivep)
                   d.copy(devinfononinteractivep = false, devinforetryp = false)
                 else d.copy(devinforetryp = false)
        command_loop(d1)
    }
  }

  /** Works on the project in the working directory with the commands run first. */
  def start_dcosi(commands: List[CosiCommand]): Unit = {
    exited = false
    val devinfo = load_devinfo(commands)
    OutputFunctions.write_projectdir_plus(devinfo)
    devinfo.switch_windows
    devinfo.restore_message
    command_loop(devinfo)
  }

  /** Works on the project in the working directory. */
  def startdcosi: Unit = start_dcosi(Nil)

  /**
   * Starts the system: with a project in the working directory that project is opened (after
   * the commands), otherwise, with loadlastfile, the project last added to the projects file,
   * then (and when the project is left) the user selects a project. initial: the first start (the main window is opened),
   * silent: no greeting in the status line.
   */
  def start_ncosi(commands: List[CosiCommand], initial: Boolean, loadlastfile: Boolean, silent: Boolean): Unit = {
    if (initial) DialogFct.window("WindowKIV", "", null)
    if (!silent) DialogFct.write_status("Welcome. Please select a project.")
    def projectp(dir: String) = file.file_existsp(Directory.concdir(dir, GlobalFileDirNames.devgraph_file_name))
    val lastproject =
      if (projectp(file.pwd) || !loadlastfile) None
      else Basicfuns.orl(() => kiv.gui.file.load_cosi_projects_file_til_ok(GlobalFileDirNames.cosi_projects_file_name).lastOption.map(_.path),
                         () => None)
    if (projectp(file.pwd) || lastproject.exists(projectp)) {
      val olddir = file.pwd
      try {
        lastproject.foreach(file.cd(_))
        start_dcosi(commands)
      } catch {
        case Exiterror | Failure => ()
        case x: Throwable => Basicfuns.print_error(lformat("The following error occurred:~2%~A", x))
      } finally {
        file.cd(olddir)
      }
    }
    // Leaving the system from the project selection ends Cosi.start: the front end closes too.
    if (!exited) { Cosi.start(); DialogFct.exit_kiv() }
  }
}
