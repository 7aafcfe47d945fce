package kiv.testing

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import kiv.communication._
import kiv.kivstate.{Devinfo, StartKIV}
import kiv.project.Unitname
import kiv.util.{GlobalOptions, KIVDynamicVariable}

import org.junit.jupiter.api.Assertions.fail

/**
 * The shared test driver: runs the engine as the program does, without the window. The engine is
 * started ONCE per JVM (on first use), on its own thread, over a fresh temporary projects
 * directory (`?/` stands for it, see [[projectsDir]]). The driver registers its own event queue,
 * sends a command the way a menu entry sends it and collects the events up to the next Idle,
 * answering the dialogs the engine asks on the way (scripted answers by title, else defaults).
 *
 * API:
 *  - `send(cmd, answers*)`: sends cmd, waits for the next Idle, returns a [[EngineDriver.Result]]
 *    (events, errors shown, displays, dialogs asked, statuses, last Devinfo). The level (top level
 *    or in a project) must fit the command: top-level commands (SelectProjectCmd, CreateProjectCmd)
 *    only when `!inProject`, CosiCommands only when `inProject` (the engine would drop the command:
 *    send fails at once).
 *  - answers: pairs (key -> Answer). A dialog takes the first unused pair whose key occurs in its
 *    title (ChoiceDialogEvent, OneChoiceDialogEvent, MoreChoicesEvent), in its text
 *    (ReadConfirmEvent) or is "nodes" (NodechoicelistEvent: select units in the graph), "popup"
 *    (GoalPopupMenuEvent), "heuristics" (WriteHeuristicEvent) or occurs in the title of an
 *    EditSequentWindowEvent. Each pair answers one dialog.
 *    Answers: Text(s) (typed, checked by the dialog's validator as the front end does), Pick(labels*)
 *    (the items whose shown text contains the labels), Yes, No, Cancel, Nodes(units*), Index(i)
 *    (popup); `.button("B")` picks another button than the first.
 *    Keys of answers no dialog took are in `Result.unused`.
 *    Unscripted dialogs get defaults (listed in `Result.unscripted`): errors OK, confirmations No,
 *    choices the first item and first button (Cancel when there are no items), node choices and
 *    sequent windows Cancel, heuristics OK with the preselected ones; popups are not answered.
 *  - `click(bar, "Menu > Entry", answers*)`: clicks an entry of a menu bar of jkiv.KIVmenus (its
 *    action sends the entry's command), then as send.
 *  - `createProject(name)`, `selectProject(dir)`, `leaveProject()`: leave the open project (Exit
 *    in a project returns to the project selection) and create/open one.
 *    `newProject(prefix)`: creates a project with a fresh name, asserts no error, returns the name.
 *  - `freshName(prefix)`, `projectsDir`, `path("?/x/y")` (real path), `writeFile("?/x/y", text)`,
 *    `readFile("?/x/y")`, `inProject`, `devinfo` (last state the engine sent), `timeoutSeconds`,
 *    `verbose` (prints every event; also env KIV_DRIVER_VERBOSE=1). The projects directory is
 *    deleted when the JVM ends (kept with env KIV_DRIVER_KEEP=1).
 */
object EngineDriver {

  /* ------------------------------------------------------------------------------------------ */
  /* answers and results                                                                        */
  /* ------------------------------------------------------------------------------------------ */

  sealed abstract class Answer {
    /** The button pressed ("" = the first button of the dialog). */
    def pressed: String = ""
    def button(b: String): Answer = Pressed(this, b)
  }
  final case class Text(text: String) extends Answer
  final case class Pick(labels: String*) extends Answer
  final case class Nodes(units: Unitname*) extends Answer
  final case class Index(i: Int) extends Answer
  case object Yes extends Answer
  case object No extends Answer
  case object Cancel extends Answer
  final case class Pressed(answer: Answer, b: String) extends Answer { override def pressed: String = b }

  /** The events of one command (from sending it to the next Idle). */
  final case class Result(command: Command, events: List[Event], unscripted: List[String], unused: List[String] = Nil) {
    /** Texts of the errors and warnings shown (WriteErrorEvent). */
    def errors: List[String] = events.collect { case WriteErrorEvent(t) => t }
    /** Texts shown in windows of their own (title, text). */
    def displays: List[(String, String)] = events.collect { case WriteDisplayEvent(t, m) => (t, m) }
    /** The text of the first display whose title contains part (fails the test if none). */
    def display(part: String): String = displays.find(_._1.contains(part)).map(_._2)
      .getOrElse(fail(s"no display titled '$part' after $command; displays: ${displays.map(_._1)}; errors: $errors"))
    /** Titles (texts for confirmations) of the dialogs asked, in order. */
    def dialogs: List[String] = events.collect {
      case e: ChoiceDialogEvent[_] => e.title
      case e: OneChoiceDialogEvent => e.title
      case e: MoreChoicesEvent => e.title
      case ReadConfirmEvent(t, _) => t
    }
    def statuses: List[String] = events.collect { case WriteStatusEvent(s) => s }
    /** The last state the engine sent (UpdateDevinfoEvent) during this command, if any. */
    def devinfo: Option[Devinfo] = events.collect { case UpdateDevinfoEvent(d) => d }.lastOption
    /** Fails the test if an error was shown. */
    def assertOk(): Result = {
      if (errors.nonEmpty) fail(s"$command showed errors:\n" + errors.mkString("\n----\n"))
      this
    }
  }

  /* ------------------------------------------------------------------------------------------ */
  /* the engine                                                                                 */
  /* ------------------------------------------------------------------------------------------ */

  @volatile var timeoutSeconds: Long = 180

  /** Prints every event (also set by the environment variable KIV_DRIVER_VERBOSE). */
  @volatile var verbose: Boolean = System.getenv("KIV_DRIVER_VERBOSE") != null

  private val events = new LinkedBlockingQueue[Event]()
  private var started = false
  private var kivThread: Thread = _
  private var inproject = false
  private var lastDevinfo: Option[Devinfo] = None
  private var counter = 0

  /** The temporary projects directory (`?/`); starts the engine on first use. */
  lazy val projectsDir: Path = {
    val dir = Files.createTempDirectory("kiv-projects").toRealPath()
    GlobalOptions.set_kiv_projects_directory(dir.toString)
    Files.write(dir.resolve("projects"), Array[Byte]())      // the (empty) list of projects
    if (System.getenv("KIV_DRIVER_KEEP") == null)             // removed when the JVM ends
      Runtime.getRuntime.addShutdownHook(new Thread(() => deleteTree(dir.toFile)))
    dir
  }

  private def deleteTree(f: java.io.File): Unit = {
    Option(f.listFiles).foreach(_.foreach(c => if (Files.isSymbolicLink(c.toPath)) c.delete() else deleteTree(c)))
    f.delete()
  }

  /**
   * The CVC4 binding (the plain-Java stand-in in stubs/) is found through a library named cvc4jni,
   * which kiv.config looks up ONCE (KIV_LIBCVC4JAVA_PATH, else java.library.path) and CVC4Java
   * loads: unless the environment names one, a small library of the JDK serves under that name
   * (set before anything reads kiv.config).
   */
  private def cvc4LibraryPath(): Unit =
    if (System.getenv("KIV_LIBCVC4JAVA_PATH") == null)
      List("syslookup", "prefs").map(n => java.nio.file.Paths.get(System.getProperty("java.home"), "lib", System.mapLibraryName(n)))
        .find(Files.isRegularFile(_)).foreach { lib =>
          val dir = Files.createTempDirectory("kiv-cvc4")
          Files.copy(lib, dir.resolve(System.mapLibraryName("cvc4jni")), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
          System.setProperty("java.library.path", dir.toString)
          Runtime.getRuntime.addShutdownHook(new Thread(() => deleteTree(dir.toFile)))
        }

  private def start(): Unit = if (!started) {
    started = true
    projectsDir
    KIVDynamicVariable.setMainThread
    GlobalOptions.expert = true
    jkiv.GlobalProperties.initStatic(GlobalOptions.expert)
    cvc4LibraryPath()
    TheEventQueue += events
    kivThread = new Thread(() => StartKIV.start_ncosi(List(), initial = true, loadlastfile = false, silent = true), "kiv-engine")
    kivThread.setDaemon(true)
    kivThread.start()
    collect(null, Nil)
  }

  def inProject: Boolean = synchronized { start(); inproject }

  /** The last state the engine sent (in a project, after every command). */
  def devinfo: Option[Devinfo] = synchronized { lastDevinfo }

  /** The open goals of the current proof: its premises but those closed as lemma goals. */
  def openGoals: List[kiv.proof.Seq] = {
    val d = devinfo.get
    d.devinfoctree.prems.zip(d.devinfoseqinfo).filter(g => kiv.util.Misc.is_good_goal(g._2)).map(_._1)
  }

  /** A proof is open and all its goals are closed. */
  def proofFinished: Boolean = {
    val d = devinfo.get
    d.devinfosysinfo.current_proofp && kiv.proof.GoalinfoFct.proof_finishedp(d.devinfoseqinfo)
  }

  /** (heuristic, rule) of every step of the current proof. */
  def proofSteps: List[(String, String)] = devinfo.get.devinfoctree.histories.map(h => (h.histheuname, h.histrulename))

  /** A new project (named after prefix) with the basic specification name (text spec) installed, the
   * unit worked on and the theorems of the sequents file (text sequents) loaded; the project's name. */
  def openUnitWithTheorems(prefix: String, name: String, spec: String, sequents: String): String = {
    val p = newProject(prefix)
    installSpecification(p, name, "basic specification", spec)
    send(WorkOnUnitCommand(Some(kiv.project.Specname(name)))).assertOk()
    writeFile(s"?/$p/specs/$name/sequents.utf8", sequents)
    send(LoadNewTheoremsCommand()).assertOk()
    p
  }

  /** Creates the specification name of the kind over the used ones in project p (the text written
   * first: Create keeps it) and installs it. */
  def installSpecification(p: String, name: String, kind: String, text: String, used: String*): Unit = {
    writeFile(s"?/$p/specs/$name/specification.utf8", text)
    send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick(kind),
      "nodes" -> Nodes(used.map(kiv.project.Specname(_)): _*)).assertOk()
    send(InstallUnitCommand(kiv.project.Specname(name))).assertOk()
  }

  /** A small specification nat (zero, succ, the variables m, n) for units built on it. */
  val natSpec: String =
    """specification
      |  sorts nat;
      |  constants zero : nat;
      |  functions succ : nat → nat;
      |  variables m, n : nat;
      |end specification
      |""".stripMargin

  def freshName(prefix: String): String = synchronized { counter += 1; s"$prefix$counter" }

  /** The real path of a name starting with "?/" (or relative to the projects directory). */
  def path(name: String): Path = projectsDir.resolve(name.stripPrefix("?/"))

  def writeFile(name: String, text: String): Path = {
    val p = path(name)
    Files.createDirectories(p.getParent)
    Files.write(p, text.getBytes(StandardCharsets.UTF_8))
  }

  def readFile(name: String): String = new String(Files.readAllBytes(path(name)), StandardCharsets.UTF_8)

  /** Sends cmd (as a menu entry does) and collects the events up to the next Idle. */
  def send(cmd: Command, answers: (String, Answer)*): Result = synchronized {
    start()
    // the engine drops a command of the other level silently: fail at once instead of waiting
    if (!inproject && !cmd.isInstanceOf[ToplevelCommand]) fail(s"$cmd sent at the top level (no project open)")
    if (inproject && cmd.isInstanceOf[ToplevelCommand] && !cmd.isInstanceOf[CosiCommand]) fail(s"$cmd sent in a project")
    events.clear()
    if (verbose) println(">>> " + cmd)
    TheCommandQueue.send(cmd)
    collect(cmd, answers.toList)
  }

  /** Stands for the command a menu entry sent (in Result.command of click). */
  final case class MenuClick(path: String) extends Command

  /**
   * Clicks the entry path ("Module > Enter Locked State": labels without their <KM: ..> marks) of
   * the menu bar (e.g. jkiv.KIVmenus.ProjectMenu, SpecMenu): its action sends the entry's command
   * as the front end does; the events up to the next Idle as for send.
   */
  def click(bar: Array[jkiv.gui.menu.MenuEntry], path: String, answers: (String, Answer)*): Result = synchronized {
    import javax.swing.{JMenu, JMenuItem}
    start()
    def find(items: Seq[JMenuItem], labels: List[String]): Option[JMenuItem] = labels match {
      case Nil => None
      case l :: rest => items.find(i => i != null && i.getText == l).flatMap { i =>
        if (rest.isEmpty) Some(i)
        else i match {
          case m: JMenu => find(m.getMenuComponents.toSeq.collect { case x: JMenuItem => x }, rest)
          case _ => None
        }
      }
    }
    val top = bar.toSeq.filter(_ != null).map(_.createMenu(null, 0, "menu"))
    val item = find(top, path.split(">").map(_.trim).toList).getOrElse(fail(s"no menu entry '$path'"))
    events.clear()
    if (verbose) println(">>> menu " + path)
    item.getActionListeners.foreach(_.actionPerformed(new java.awt.event.ActionEvent(item, java.awt.event.ActionEvent.ACTION_PERFORMED, item.getText)))
    collect(MenuClick(path), answers.toList)
  }

  /** Leaves the open project (the exit command in a project goes back to the project selection). */
  def leaveProject(): Option[Result] = synchronized {
    if (inProject) Some(send(ExitKIVCommand(), "" -> No)) else None
  }

  /** Creates the project ?/name (and opens it, as the engine does). */
  def createProject(name: String, comment: String = "test project"): Result = synchronized {
    leaveProject()
    send(CreateProjectCmd(), "Project Name" -> Text(name), "Directory" -> Text("?/" + name), "Comment" -> Text(comment))
  }

  /** Opens the project in dir ("?/name"). */
  def selectProject(dir: String): Result = synchronized {
    leaveProject()
    send(SelectProjectCmd(), "Select Project" -> Text(dir))
  }

  /** Creates and opens a project with a fresh name; the name. */
  def newProject(prefix: String = "p"): String = {
    val name = freshName(prefix)
    createProject(name).assertOk()
    if (!inProject) fail(s"project $name was not opened")
    name
  }

  /* ------------------------------------------------------------------------------------------ */
  /* the event loop                                                                             */
  /* ------------------------------------------------------------------------------------------ */

  private def collect(cmd: Command, answers0: List[(String, Answer)]): Result = {
    var answers = answers0
    var seen = List[Event]()
    var unscripted = List[String]()
    var problems = List[String]()       // answers that did not fit: the dialog was cancelled
    def problem(msg: String): Unit = problems :+= msg
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000
    def scripted(key: String, exact: Boolean = false): Option[Answer] =
      answers.find(a => if (exact) a._1 == key else key.contains(a._1)).map { a =>
        answers = answers.filterNot(_ eq a); a._2
      }
    def answer(key: String, kind: String): Option[Answer] = {
      val a = scripted(key)
      if (a.isEmpty) unscripted :+= s"$kind: $key"
      a
    }
    def base(a: Answer): Answer = a match { case Pressed(x, _) => base(x); case x => x }
    def btn(a: Answer, buttons: List[String]): String =
      if (a.pressed.nonEmpty) a.pressed else buttons.headOption.getOrElse("OK")
    def picked(labels: Seq[String], items: List[String]): List[Int] =
      labels.toList.map { l =>
        val i = items.indexWhere(_ == l) match { case -1 => items.indexWhere(_.contains(l)); case i => i }
        if (i < 0) problem(s"no item '$l' in $items")
        i
      }.filter(_ >= 0)
    var done = false
    while (!done) {
      val left = deadline - System.currentTimeMillis()
      val ev = if (left <= 0) null else events.poll(left, TimeUnit.MILLISECONDS)
      if (ev == null)
        fail(s"no Idle within $timeoutSeconds s after $cmd (engine alive: ${kivThread.isAlive}); events:\n" +
          seen.reverse.map(e => String.valueOf(e).take(300)).mkString("\n"))
      seen ::= ev
      if (verbose) println("<<< " + String.valueOf(ev).take(2000))
      ev match {
        case SystemStateEvent(st) if st == Idle =>
          done = true
          if (inproject) {               // in a project the state follows the Idle
            val d = events.poll(10, TimeUnit.SECONDS)
            if (d != null) { seen ::= d; d match { case UpdateDevinfoEvent(s) => lastDevinfo = Some(s); case _ => } }
          }
        case UpdateDevinfoEvent(s) => lastDevinfo = Some(s)
        case WindowKIVEvent => inproject = false
        case _: WindowProjectEvent | _: WindowUnitEvent | _: WindowStrategyEvent | _: WindowSubproofEvent => inproject = true
        case WriteErrorEvent(_) => TheCommandQueue.send(ErrorOkCommand())
        case ReadConfirmEvent(text, _) =>
          TheCommandQueue.send(answer(text, "confirm").map(base) match {
            case Some(Yes) => ConfirmYesCommand()
            case Some(Cancel) => ConfirmCancelCommand()
            case _ => ConfirmNoCommand()
          })
        case e: ChoiceDialogEvent[_] => TheCommandQueue.send(choice(e, answer(e.title, "choice"), problem))
        case OneChoiceDialogEvent(items, _, title, buttons) =>
          TheCommandQueue.send(OnechoiceDialogCommand(answer(title, "one choice") match {
            case Some(a) => base(a) match {
              case Cancel => None
              case Pick(ls @ _*) => picked(ls, items).headOption.map(i => ((items(i), i), btn(a, buttons)))
              case Index(i) if i < items.length => Some(((items(i), i), btn(a, buttons)))
              case x => problem(s"answer $x does not fit the dialog $title $items"); None
            }
            case None => items.headOption.map(x => ((x, 0), buttons.headOption.getOrElse("OK")))
          }))
        case MoreChoicesEvent(items, _, title, buttons, _) =>
          TheCommandQueue.send(MoreChoicesDialogCommand(answer(title, "more choices") match {
            case Some(a) => base(a) match {
              case Cancel => None
              case Pick(ls @ _*) => Some((picked(ls, items).map(i => (items(i), i)), btn(a, buttons)))
              case x => problem(s"answer $x does not fit the dialog $title $items"); None
            }
            case None => items.headOption.map(x => (List((x, 0)), buttons.headOption.getOrElse("OK")))
          }))
        case NodechoicelistEvent(_, _) =>
          TheCommandQueue.send(scripted("nodes", exact = true).map(base) match {
            case Some(Nodes(us @ _*)) => NodechoiceResult(false, us.toList)
            case _ => unscripted :+= "nodes"; NodechoiceResult(true, Nil)
          })
        case WriteHeuristicEvent(_, _, selected) =>
          TheCommandQueue.send(scripted("heuristics", exact = true).map(base) match {
            case Some(Pick(ls @ _*)) => WriteHeuristicResult(false, ls.toList)
            case Some(Cancel) => WriteHeuristicResult(true, Nil)
            case _ => unscripted :+= "heuristics"; WriteHeuristicResult(false, selected)
          })
        case GoalPopupMenuEvent(_) =>
          scripted("popup", exact = true).map(base) match {
            case Some(Index(i)) => TheCommandQueue.send(GoalPopupResult(Some(i)))
            case Some(Cancel) => TheCommandQueue.send(GoalPopupResult(None))
            case _ =>
          }
        case e: EditSequentWindowEvent[_] => TheCommandQueue.send(editWindow(e, answer(e.title, "edit window")))
        case _ =>
      }
    }
    if (problems.nonEmpty)
      fail(s"$cmd: " + problems.mkString("; ") + "\nerrors: " + seen.collect { case WriteErrorEvent(t) => t }.mkString("\n"))
    Result(cmd, seen.reverse, unscripted, answers.map(_._1))
  }

  /** The answer to a choice dialog, the value checked by its validator as the front end does. */
  private def choice[T](e: ChoiceDialogEvent[T], a: Option[Answer], problem: String => Unit): Command = {
    implicit val ct: scala.reflect.ClassTag[T] = scala.reflect.ClassTag(classOf[Any]).asInstanceOf[scala.reflect.ClassTag[T]]
    def b(x: Answer) = if (x.pressed.nonEmpty) x.pressed else e.buttons.headOption.getOrElse("OK")
    def plain(x: Answer): Answer = x match { case Pressed(y, _) => plain(y); case y => y }
    a match {
      case None => OwnchoiceDialogCommand[T](e.items.headOption.map(x => (x._2, e.buttons.headOption.getOrElse("OK"))))
      case Some(x) => plain(x) match {
        case Cancel => OwnchoiceDialogCommand[T](None)
        case Text(t) =>
          try OwnchoiceDialogCommand[T](Some((e.validator.validate(t, None)._1, b(x))))
          catch { case ex: Throwable => problem(s"dialog ${e.title}: input '$t' rejected: $ex"); OwnchoiceDialogCommand[T](None) }
        case Pick(l, _*) =>
          e.items.find(_._1 == l).orElse(e.items.find(_._1.contains(l))) match {
            case Some(item) => OwnchoiceDialogCommand[T](Some((item._2, b(x))))
            case None => problem(s"dialog ${e.title}: no item '$l' in ${e.items.map(_._1)}"); OwnchoiceDialogCommand[T](None)
          }
        case y => problem(s"answer $y does not fit the dialog ${e.title}"); OwnchoiceDialogCommand[T](None)
      }
    }
  }

  private def editWindow[T](e: EditSequentWindowEvent[T], a: Option[Answer]): Command = {
    implicit val ct: scala.reflect.ClassTag[T] = scala.reflect.ClassTag(classOf[Any]).asInstanceOf[scala.reflect.ClassTag[T]]
    a.map { case Pressed(x, _) => x; case x => x } match {
      case Some(Text(t)) => EditSequentWindowResult[T](Some(e.parse(t)))
      case _ => EditSequentWindowResult[T](None)
    }
  }
}
