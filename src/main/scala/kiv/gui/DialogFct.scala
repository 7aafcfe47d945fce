package kiv.gui

import java.io.File
import java.nio.file.Path

import kiv.communication._
import kiv.graph.DevGraphUpdate
import kiv.kivstate.{Booloption, Devinfo}
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.project.{Devgraph, Devunit, Unitname}
import kiv.util.{Basicfuns, Stoperror}

import scala.reflect.ClassTag

/**
 * The dialogs through which the engine talks to the user. Every function sends an Event to the
 * front end (through the dialog of DialogFactory) and, where an answer is needed, waits for the
 * WaitableCommand the front end sends back. While waiting the system state shown is Input; it is
 * Busy again once the answer is there. A dialog the user cancels fails (Basicfuns.fail).
 *
 * The user stops a running command by interrupting the engine thread; checkInterrupted turns the
 * interrupt into a Stoperror.
 */
object DialogFct {

  /** The dialog that carries events and commands (the front end, or noDialog when noninteractive). */
  def theJkivDialog: JKIVDialogInterface = DialogFactory.getInstance

  private def send(ev: Event): Unit = theJkivDialog.jkiv_send_scala(ev)

  /** Whether a front end is there (false when running without windows, see DialogFactory). */
  def interactivep: Boolean = !(theJkivDialog eq noDialog)

  /** The name of the project whose windows were opened last (used for the development graph). */
  @volatile private var current_projectname: String = ""

  /* ------------------------------------------------------------------------------------------ */
  /* interruption                                                                               */
  /* ------------------------------------------------------------------------------------------ */

  /** Throws Stoperror if the user interrupted the running command (the interrupt is cleared). */
  def checkInterrupted(): Unit =
    if (Thread.interrupted()) throw Stoperror

  /** Forgets an interrupt that arrived before the command now starting. */
  def resetInterruptFlag: Unit = Thread.interrupted()

  /**
   * Called in the loops of the AC search (whose number of tries grows fast with the arguments of
   * the AC operation acsym): stops the search when the user pressed stop.
   */
  def check_stop_overflow(acsym: Any): Unit =
    if (Thread.interrupted()) {
      write_status(kiv.printer.Prettyprint.lformat("Stop button pressed during the AC search for ~A.", acsym))
      throw Stoperror
    }

  /**
   * Waits for the answer of type T. An interrupt while waiting (the user pressed stop) stops the
   * command; the state is set back to Busy in every case.
   */
  private def wait_for_answer[T >: Null <: WaitableCommand](implicit t: ClassTag[T]): T = {
    write_sysstate(Input)
    try theJkivDialog.jkiv_wait_for_command[T]()
    catch { case _: InterruptedException => throw Stoperror }
    finally write_sysstate(Busy)
  }

  /* ------------------------------------------------------------------------------------------ */
  /* status, messages                                                                           */
  /* ------------------------------------------------------------------------------------------ */

  def write_status(status: String): Unit = send(WriteStatusEvent(status))

  def write_sysstate(state: SystemState): Unit = send(SystemStateEvent(state))

  /** The names of the rules applicable to the current goal (the command buttons). */
  def write_command(commands: List[String]): Unit = send(WriteCommandEvent(commands))

  /** Shows a text in the goal area instead of a goal. */
  def write_goal_string(str: String): Unit = send(WriteGoalEvent(Right(str)))

  /** Shows the goal (sequent with the positions of the formulas new in it). */
  def write_goal(goal: Goal): Unit = send(WriteGoalEvent(Left(goal)))

  /** Shows a text in a window of its own. */
  def display(title: String, message: String): Unit = send(WriteDisplayEvent(title, message))

  /** Shows an error message and waits until the user has acknowledged it. */
  def write_error(msg: String): Unit = {
    send(WriteErrorEvent(msg))
    wait_for_answer[ErrorOkCommand]
  }

  /** Shows a warning and waits until the user has acknowledged it. */
  def warn(msg: String): Unit = write_error(msg)

  /** Asks a yes/no question; true for yes (no and cancel give false). */
  def confirm(msg: String): Boolean = {
    send(ReadConfirmEvent(msg, false))
    wait_for_answer[ConfirmCommand] match {
      case _: ConfirmYesCommand => true
      case _ => false
    }
  }

  /** Asks a question that may also be cancelled: Some(answer), or None for cancel. */
  def confirm_cancel(msg: String): Option[Boolean] = {
    send(ReadConfirmEvent(msg, true))
    wait_for_answer[ConfirmCommand] match {
      case _: ConfirmYesCommand => Some(true)
      case _: ConfirmNoCommand => Some(false)
      case _ => None
    }
  }

  /**
   * The messages of kiv.util.Basicfuns (print_error, print_info, print_confirm, ...) go to the
   * dialogs; without a front end (noDialog) they go to the console.
   */
  object DialogMessagehandler extends Basicfuns.Messagehandler {
    private def console = !interactivep
    def error(msg: String): Unit =
      if (console) Basicfuns.ConsoleMessagehandler.error(msg) else write_error(msg)
    def warning(msg: String): Unit =
      if (console) Basicfuns.ConsoleMessagehandler.warning(msg) else warn(msg)
    def info(title: String, msg: String): Unit =
      if (console) Basicfuns.ConsoleMessagehandler.info(title, msg)
      else if (msg.isEmpty) display("Information", title)
      else display(if (title.isEmpty) "Information" else title, msg)
    def confirm(msg: String): Boolean =
      if (console) Basicfuns.ConsoleMessagehandler.confirm(msg) else DialogFct.confirm(msg)
  }

  /** Lets the messages of Basicfuns use the dialogs. */
  def install_messagehandler(): Unit = Basicfuns.set_messagehandler(DialogMessagehandler)

  install_messagehandler()

  /* ------------------------------------------------------------------------------------------ */
  /* input                                                                                      */
  /* ------------------------------------------------------------------------------------------ */

  /**
   * Lets the user enter (or select from items, shown with their strings) a value that validator
   * accepts; fails if the user cancels.
   */
  def select_elem[T: ClassTag](title: String, label: String, items: List[(String, T)],
                               validator: InputValidator[T], oneline: Boolean): T =
    choose[T](title, _ => label, items, validator, List("OK"), oneline)._1

  /**
   * The general input dialog: the value entered or selected and the button pressed. The label may
   * depend on the value currently selected.
   */
  def choose[T: ClassTag](title: String, label: Option[T] => String, items: List[(String, T)],
                          validator: InputValidator[T], buttons: List[String], oneline: Boolean): (T, String) = {
    send(ChoiceDialogEvent(items, label, title, validator, buttons, oneline))
    wait_for_answer[OwnchoiceDialogCommand[T]].item match {
      case None => Basicfuns.fail()
      case Some(res) => res
    }
  }

  /** Lets the user enter (or select) any string. */
  def select_elem(title: String, label: String, items: List[(String, String)], oneline: Boolean): String =
    select_elem[String](title, label, items, NullValidator, oneline)

  /** Reads an input that validator accepts (no proposals). */
  def read_input_validate[T: ClassTag](title: String, label: String, oneline: Boolean,
                                       validator: InputValidator[T]): T =
    select_elem[T](title, label, Nil, validator, oneline)

  /** Reads the next command of the proof (or unit) level; other commands are dropped. */
  @annotation.tailrec
  def read_cosicommand: CosiCommand = theJkivDialog.jkiv_read_command() match {
    case cmd: CosiCommand => cmd
    case _ => read_cosicommand
  }

  /** Reads the next command of the top level (project selection); other commands are dropped. */
  @annotation.tailrec
  def read_toplevelcommand: ToplevelCommand = theJkivDialog.jkiv_read_command() match {
    case cmd: ToplevelCommand => cmd
    case _ => read_toplevelcommand
  }

  /**
   * Shows a popup menu with the strings in the goal window. With a second argument the selection
   * is waited for: the chosen string is returned (extra entries follow the names).
   */
  def display_popup_menu(names: List[String]): Unit = send(GoalPopupMenuEvent(names))

  def display_popup_menu(names: List[String], extras: List[String]): String = {
    val all = names ::: extras
    send(GoalPopupMenuEvent(all))
    wait_for_answer[GoalPopupResult].index match {
      case Some(i) if i >= 0 && i < all.length => all(i)
      case _ => Basicfuns.fail()
    }
  }

  /** Lets the user select heuristics; the selected names. */
  def dialog_select_heuristics(label: String, names: List[String], selected: List[String]): List[String] = {
    send(WriteHeuristicEvent(label, names, selected))
    val res = wait_for_answer[WriteHeuristicResult]
    if (res.canceled) Basicfuns.fail()
    res.names
  }

  /** Lets the user select units in the development graph; fails on cancel. */
  def select_nodes(buttons: List[String]): List[Unitname] = {
    send(NodechoicelistEvent(buttons, DevGraphUpdate.getGraphListenableByName(current_projectname)))
    val res = wait_for_answer[NodechoiceResult]
    if (res.canceled) Basicfuns.fail()
    res.selectedNodes
  }

  /** Lets the user choose some of the items; the chosen (item, position from 0) and the button. */
  def more_choices(items: List[String], label: String, title: String, buttons: List[String],
                   initiallyselected: List[Int]): (List[(String, Int)], String) = {
    send(MoreChoicesEvent(items, label, title, buttons, initiallyselected))
    wait_for_answer[MoreChoicesDialogCommand].items match {
      case None => Basicfuns.fail()
      case Some(res) => res
    }
  }

  /** Lets the user choose one of the items; the chosen (item, position from 0) and the button. */
  def one_choice(items: List[String], label: String, title: String, buttons: List[String]): ((String, Int), String) = {
    send(OneChoiceDialogEvent(items, label, title, buttons))
    wait_for_answer[OnechoiceDialogCommand].itemPosition match {
      case None => Basicfuns.fail()
      case Some(res) => res
    }
  }

  /** Lets the user edit a value in a text window; None if the user cancels. */
  def edit_sequent_window[T: ClassTag](title: String, message: String, initial: T,
                                       parse: String => T, stringify: T => String): Option[T] = {
    send(EditSequentWindowEvent(title, message, initial, parse, stringify))
    wait_for_answer[EditSequentWindowResult[T]].sequent
  }

  /* ------------------------------------------------------------------------------------------ */
  /* windows                                                                                    */
  /* ------------------------------------------------------------------------------------------ */

  private def project_graph(projectname: String): GraphListenable[Unitname] =
    DevGraphUpdate.getGraphListenableByName(projectname)

  /**
   * Switches the front end to the window win ("WindowKIV", "WindowModule", "WindowSpecification",
   * "WindowModuleStrategy", "WindowSpecificationStrategy", "WindowSubproof", "WindowProject").
   * The status file of the development graph is read by the front end itself.
   */
  def window(win: String, projectname: String, stat_file: String): Unit =
    window(win, projectname, stat_file, "", "")

  def window(win: String, projectname: String, stat_file: String, specname: String, lemmaname: String): Unit = {
    if (projectname != null && projectname != "") current_projectname = projectname
    win match {
      case "WindowKIV" => send(WindowKIVEvent)
      case "WindowProject" => send(WindowProjectEvent(projectname, project_graph(projectname)))
      case "WindowModule" | "WindowSpecification" => send(WindowUnitEvent(projectname, project_graph(projectname)))
      case "WindowModuleStrategy" | "WindowSpecificationStrategy" => send(WindowStrategyEvent(projectname, specname, lemmaname))
      case "WindowSubproof" => send(WindowSubproofEvent(projectname))
      case _ => throw kiv.util.Typeerror(List("window: unknown window " + win))
    }
  }

  /** Shows the development graph of the project. */
  def showDevgraph(projectname: String): Unit = window("WindowProject", projectname, "")

  def exit_kiv(): Unit = send(ExitEvent)

  def close_kiv(): Unit = send(CloseEvent)

  def update_devinfo(devinfo: Devinfo): Unit = send(UpdateDevinfoEvent(devinfo))

  def dialog_strategy_buttons(save: Boolean, close: Boolean, backtrack: Boolean, prevnext: Boolean): Unit =
    send(EnableStrategyButtonsEvent(save, close, backtrack, prevnext))

  def dialog_thmbase_savebutton(enable: Boolean): Unit = send(EnableTheorembaseSavebuttonEvent(enable))

  def dialog_send_open_units(units: List[Unitname]): Unit = send(OpenUnitsEvent(units))

  def dialog_send_options(options: List[Booloption]): Unit = send(SelectOptionsEvent(options))

  def dialog_send_heuristics(active: Boolean, description: String): Unit =
    send(ChangeHeuristicsEvent(active, description))

  def dialog_send_suitable_heuristics(heus: List[(String, List[String])], own: List[String]): Unit =
    send(UpdateSuitableHeuristicsEvent(heus, own))

  def dialog_send_unit_heuristic_set(heunames: List[String]): Unit = send(UpdateUnitOwnHeuristicSetEvent(heunames))

  def dialog_export_devgraph(file: File): Unit = send(ExportDevgraphEvent(file))

  private def unitname_of(x: Any): Unitname = x match {
    case u: Unitname => u
    case d: Devunit => d.unitname
    case _ => throw kiv.util.Typeerror(List("Neither a unit nor a unit name: " + x))
  }

  /**
   * Shows the unit: its summary (printed specification, signature, used units and users) and its
   * theorem base. used and users are units or unit names.
   */
  def dialog_switch_unit(unit: Devunit, hasproof: Boolean, directory: File, spectext: String,
                         sigdatas: List[SigData], used: List[Any], users: List[Any],
                         dvg: Devgraph, base: Lemmabase, specbases: List[Speclemmabase]): Unit = {
    send(SwitchUnitEvent(unit, hasproof, directory, spectext, sigdatas, used.map(unitname_of), users.map(unitname_of)))
    send(UpdateLemmasEvent(unit.unitname, directory, dvg, base, specbases))
  }

  def display_thmbase(unitname: Unitname, lemmas: List[Lemmainfo0]): Unit =
    send(UpdateTheorembaseEvent(unitname, lemmas))

  def new_dialog_theorem_popup(sequents: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean,
                               weaksimp: Boolean, forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean): Unit =
    send(ShowTheoremPopupEvent(sequents, provedstate, simp, rewritesimp, weaksimp, forward, cut, elim, tl))

  /** Hides the unit in the development graph of the current project. */
  def hide_unit_in_graph(unitname: Unitname): Unit =
    DevGraphUpdate.getGraphListenableByName(current_projectname).hide(unitname)

  /* ------------------------------------------------------------------------------------------ */
  /* tree windows                                                                               */
  /* ------------------------------------------------------------------------------------------ */

  def open_treewin(id: Int): Unit = send(TreeOpenEvent(id))

  def hide_treewin(id: Int): Unit = send(TreeHideEvent(id))

  def close_treewin(id: Int): Unit = {
    send(TreeCloseEvent(id))
    PaintTree.forget_tree(id)
  }

  def rename_treewin(id: Int, title: String): Unit = send(RenameTreeEvent(id, title))

  def export_treewin(id: Int, filename: String): Unit = send(ExportTreeEvent(id, filename))

  /** Collapses (or expands again) the symbolic execution parts of the tree shown in window id. */
  def collapse_treewin(id: Int): Unit = PaintTree.toggle_collapse(id)

  /** Centers the tree window id at the premise (goal) no. */
  def focus_proof_tree(id: Int, no: Int): Unit =
    PaintTree.goal_position(id, no) match {
      case Some((x, y)) =>
        PaintTree.highlight(id, no)
        send(FocusTreeEvent(id, x, y))
      case None => ()
    }

  /** Writes text to the right of the node at the tree path in window id. */
  def draw_text_right_to_node(id: Int, path: List[Int], text: String): Unit =
    PaintTree.node_position(id, path) match {
      case Some((x, y, w)) => send(DrawStringEvent(id, x + w + 2, y, "black", text))
      case None => ()
    }

  def draw_rectangle(id: Int, x: Int, y: Int, width: Int, height: Int): Unit =
    send(DrawRectangleEvent(id, x, y, width, height))

  def remove_rectangle(id: Int): Unit = send(RemoveRectangleEvent(id))

  def send_proof_tree(data: TreeData): Unit = send(ProofTreeEvent(data))

  def show_tree_sequent(label: String, id: Int, comment: String, seq: Sequent): Unit =
    send(ShowTreeSequentEvent(label, id, comment, seq))

  def tree_node_info(id: Int, prune: Boolean, opthistory: Option[kiv.proof.History], switch: Boolean,
                     ginfo: Boolean, valid: Boolean, collapsed: Boolean, collapseable: Boolean,
                     hascomment: Boolean, editablecomment: Boolean): Unit =
    send(TreeNodeInfoEvent(id, prune, opthistory, switch, ginfo, valid, collapsed, collapseable, hascomment, editablecomment))

  def show_proof_popup(id: Int): Unit = send(ShowProofPopupEvent(id))
}
