package kiv.spec

import kiv.communication._
import kiv.project.Specname
import kiv.proof.GoalinfoFct
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The jobs of the specification kinds built over data ASMs and automata: reduced data asm, asm
// refinement, automaton specification and automaton refinement. Each is created from its skeleton
// (Specification > Create), filled, installed and worked on: its proof obligations are theorems of
// the unit, one of them is proved. A wrong text is refused with its line.
class DataASMAndAutomatonSpecKindsJobsTest {

  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  def create(name: String, kind: String, used: String*): Unit =
    send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick(kind),
      "nodes" -> Nodes(used.map(Specname(_)): _*)).assertOk()

  /** A refinement unit of the kind: its export and import specification are selected, then no used one. */
  def createRefinement(name: String, kind: String, exp: String, imp: String): Unit =
    send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick(kind),
      "nodes" -> Nodes(Specname(exp)), "nodes" -> Nodes(Specname(imp)), "nodes" -> Nodes()).assertOk()

  /** A new project with nat installed. */
  def natProject(): String = {
    val p = newProject("newkinds")
    create("nat", "basic specification")
    writeFile(spec(p, "nat"), natSpec)
    send(InstallUnitCommand(Specname("nat"))).assertOk()
    p
  }

  /** Begins the proof of the obligation and runs symbolic execution and the simplifier on it: closed? */
  def proved(po: String): Boolean = {
    send(BeginProofCommand(po)).assertOk()
    send(SelectHeuristicsCommand(Some((Some(true), List("symbolic execution", "calls nonrecursive", "simplifier", "subst equation"))))).assertOk()
    val d = devinfo.get
    val closed = d.devinfosysinfo.current_proofp && GoalinfoFct.proof_finishedp(d.devinfoseqinfo)
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    closed
  }

  val counter =
    """data asm specification Counter
      |  using nat
      |  state variables X : nat flexible;
      |  concurrent;
      |  thread id Tid : nat;
      |  declarations
      |    initialization Init#(; ) { X := zero }
      |    interface Inc#(; ) { let Y = X in X := succ(Y) }
      |end data asm specification
      |""".stripMargin

  /** The specification's text as the printer writes it (used specifications by their names). */
  def printed(name: String): String = {
    kiv.printer.Prettyprint.alias()
    kiv.printer.Prettyprint.xpp(devinfo.get.devinfodvg.get_spec_dvg(name))
  }

  /** The specification of the text over the installed specifications of the project. */
  def parsed(text: String, name: String): Spec = {
    val dvg = devinfo.get.devinfodvg
    kiv.parser.Parse.parse_prespec(text, dvg.devspecnames.flatMap(n => dvg.devget_spec(n).specspec.map(s => (n, s))))._2(name)
  }

  @Test
  def reducedDataASMReducesTheOperationToOneAtomicStep(): Unit = {
    val p = natProject()
    create("counter", "data asm specification", "nat")
    writeFile(spec(p, "counter"), counter)
    send(InstallUnitCommand(Specname("counter"))).assertOk()
    create("red", "asm reduction specification", "counter")
    // reading X moves right: the let and the assignment of Inc become one atomic step
    writeFile(spec(p, "red"), readFile(spec(p, "red")).replace("asm reduction counter\n", "asm reduction counter\n  right mover X;\n"))
    send(InstallUnitCommand(Specname("red"))).assertOk()
    create("reduced", "reduced data asm specification", "red")
    val skel = readFile(spec(p, "reduced"))
    assertTrue(skel.startsWith("reduced data asm specification\n  using red"), skel)
    writeFile(spec(p, "reduced"), skel.replace("using red\n", "using red\n  invariants\n    inv : X = zero ∨ X ≠ zero;\n" +
      "  keep labels of declarations invariants, cuts;\n  contracts Inc postcondition X = X;\n"))
    send(InstallUnitCommand(Specname("reduced"))).assertOk()
    val r = send(WorkOnUnitCommand(Some(Specname("reduced")))).assertOk()
    // the atomic operation's obligation is a dynamic logic one (a concurrent one would be rg-Inc)
    assertEquals(List("Inc-inv", "Init-inv", "inv-rely-stable", "rely-reflexive", "rely-transitive"),
      theorems(r, "reduced").filter(_.contains("-")).sorted)
    val sp = devinfo.get.devinfodvg.get_spec_dvg("reduced")
    assertEquals(sp.obligations.map(_.theoremseq), parsed(printed("reduced"), "reduced").obligations.map(_.theoremseq))
    assertTrue(proved("Inc-inv"))
  }

  /** A sequential counter machine Name over the state variable x. */
  def machine(name: String, x: String): String =
    s"""data asm specification $name
       |  using nat
       |  state variables $x : nat;
       |  declarations
       |    initialization Init#(; ) { $x := zero }
       |    interface Inc#(; ) { $x := succ($x) }
       |    interface Get#(; n) { n := $x }
       |end data asm specification
       |""".stripMargin

  @Test
  def asmRefinementHasAForwardSimulationObligationForEachOperation(): Unit = {
    val p = natProject()
    create("abs", "data asm specification", "nat")
    writeFile(spec(p, "abs"), machine("Abs", "x"))
    create("conc", "data asm specification", "nat")
    writeFile(spec(p, "conc"), machine("Conc", "y"))
    send(InstallSpecificationsCommand(List(Specname("abs"), Specname("conc")))).assertOk()
    createRefinement("ref", "asm refinement specification", "abs", "conc")
    val skel = readFile(spec(p, "ref"))
    assertTrue(skel.startsWith("asm refinement abs to conc\n"), skel)
    writeFile(spec(p, "ref"), skel.replace("abstraction relation ;", "abstraction relation x = y;\n  Conc_Get# → Abs_Get#;"))
    send(InstallUnitCommand(Specname("ref"))).assertOk()
    val r = send(WorkOnUnitCommand(Some(Specname("ref")))).assertOk()
    assertEquals(List("Get-ref", "Inc-ref", "Init-ref"), theorems(r, "ref").sorted)
    val sp = devinfo.get.devinfodvg.get_spec_dvg("ref")
    assertEquals(sp.obligations.map(_.theoremseq), parsed(printed("ref"), "ref").obligations.map(_.theoremseq))
    assertTrue(proved("Inc-ref"))
    assertTrue(proved("Get-ref"))
  }

  @Test
  def asmRefinementRecoveryObligationAssumesTheInvariantsOfBothMachines(): Unit = {
    val p = natProject()
    def recovering(name: String, x: String): String =
      machine(name, x).replace("  declarations\n",
        s"  invariants\n    inv : $x ≠ succ(zero);\n  declarations\n    recovery Rec#(; ) { $x := zero }\n")
    create("abs", "data asm specification", "nat")
    writeFile(spec(p, "abs"), recovering("Abs", "x"))
    create("conc", "data asm specification", "nat")
    writeFile(spec(p, "conc"), recovering("Conc", "y"))
    send(InstallSpecificationsCommand(List(Specname("abs"), Specname("conc")))).assertOk()
    createRefinement("ref", "asm refinement specification", "abs", "conc")
    writeFile(spec(p, "ref"), readFile(spec(p, "ref")).replace("abstraction relation ;", "abstraction relation x = y;"))
    send(InstallUnitCommand(Specname("ref"))).assertOk()
    val rec = devinfo.get.devinfodvg.get_spec_dvg("ref").obligations.find(_.theoremname == "Rec-ref").get.theoremseq
    val ants = rec.ant.map(kiv.printer.Prettyprint.pp(_))
    assertTrue(ants.contains("x ≠ succ(zero)") && ants.contains("y ≠ succ(zero)"), rec.toString)
  }

  val automaton =
    """automaton specification Counter
      |  using nat
      |  state variables x : nat;
      |  local state variables l : nat;
      |  thread id t : nat;
      |  initial state x = zero;
      |  declarations
      |    I0 :- Inc#(; ) { I1 :- l := x; I2 :- x := succ(l) }
      |  invariants
      |    Counter-idle, I0 → I2 : x = zero ∨ x ≠ zero;
      |end automaton specification
      |""".stripMargin

  @Test
  def automatonHasAnObligationForEachStepIntoAnInvariantLabel(): Unit = {
    val p = natProject()
    create("counter", "automaton specification", "nat")
    val skel = readFile(spec(p, "counter"))
    assertTrue(skel.startsWith("automaton specification\n  using nat"), skel)
    writeFile(spec(p, "counter"), automaton)
    send(InstallUnitCommand(Specname("counter"))).assertOk()
    val r = send(WorkOnUnitCommand(Some(Specname("counter")))).assertOk()
    // the rest label Counter-idle, the invocation to I0, the steps I0 → I1 → I2 → Counter-idle
    assertEquals(List("Inc-Counter-idle-inv", "Inc-I0-inv", "Inc-I1-inv", "Inc-I2-inv", "init-inv"),
      theorems(r, "counter").filter(_.endsWith("-inv")).sorted)
    // the generated step axioms and the data types of the program counter and the state
    assertTrue(theorems(r, "counter").containsSlice(List("Counter-init-def", "Counter-step-1")), theorems(r, "counter").toString)
    val sp = devinfo.get.devinfodvg.get_spec_dvg("counter")
    assertEquals(sp.obligations.map(_.theoremseq), parsed(printed("counter"), "counter").obligations.map(_.theoremseq))
    assertTrue(proved("Inc-I1-inv"))
  }

  @Test
  def automatonRefinementSimulatesEachConcreteStep(): Unit = {
    val p = natProject()
    create("abs", "automaton specification", "nat")
    writeFile(spec(p, "abs"),
      """automaton specification Abs
        |  using nat
        |  state variables x : nat;
        |  thread id t : nat;
        |  special actions inc;
        |  initial state x = zero;
        |  declarations
        |    atomic A0 :- Inc#(; ) with inc { x := succ(x) }
        |end automaton specification
        |""".stripMargin)
    create("conc", "automaton specification", "nat")
    writeFile(spec(p, "conc"),
      """automaton specification Conc
        |  using nat
        |  state variables y : nat;
        |  local state variables l : nat;
        |  thread id t : nat;
        |  special actions cinc;
        |  initial state y = zero;
        |  declarations
        |    C0 :- Inc#(; ) with cinc { C1 :- l := y; C2 :- y := succ(l) }
        |end automaton specification
        |""".stripMargin)
    send(InstallSpecificationsCommand(List(Specname("abs"), Specname("conc")))).assertOk()
    createRefinement("ref", "automaton refinement", "abs", "conc")
    val skel = readFile(spec(p, "ref"))
    assertTrue(skel.startsWith("automaton refinement abs to conc\n"), skel)
    // the abstract increment happens when the concrete one is invoked, the concrete state catches up at its return
    writeFile(spec(p, "ref"), skel.replace("  abstraction relation ;\n",
      "  local abstraction relation Conc-idle : x = y;\n  local abstraction relation C0, C1 : x = succ(y);\n" +
      "  local abstraction relation C2 : l = y ∧ x = succ(y);\n  action mapping inc : cinc;\n"))
    send(InstallUnitCommand(Specname("ref"))).assertOk()
    val r = send(WorkOnUnitCommand(Some(Specname("ref")))).assertOk()
    assertEquals(List("Inc-C0-ref", "Inc-C1-ref", "Inc-C2-ref", "Inc-Conc-idle-ref", "init-ref"), theorems(r, "ref").sorted)
    val sp = devinfo.get.devinfodvg.get_spec_dvg("ref")
    assertEquals(sp.obligations.map(_.theoremseq), parsed(printed("ref"), "ref").obligations.map(_.theoremseq))
    assertTrue(proved("Inc-Conc-idle-ref"))
    assertTrue(proved("Inc-C2-ref"))
  }

  @Test
  def wrongTextsAreRefusedWithTheirLine(): Unit = {
    val p = natProject()
    def refused(name: String, text: String, message: String): Unit = {
      writeFile(spec(p, name), text)
      val r = send(InstallUnitCommand(Specname(name)))
      assertTrue(r.dialogs.exists(_.contains(message)), r.dialogs.toString)
      assertTrue(devinfo.get.devinfodvg.devget_spec(name).specstatus.unitcreatedp)
    }
    // the skeleton as created, its initial state not yet written: a syntax error in its line
    create("aut", "automaton specification", "nat")
    refused("aut", readFile(spec(p, "aut")), "Syntax error at line 6")
    // a label invariant at a label the automaton does not have
    refused("aut", automaton.replace("Counter-idle, I0", "Counter-idle, J0"), "J0 is no label of the automaton Counter (line 10, column 19)")
    // a reduced data asm over a specification that is no asm reduction
    create("red", "reduced data asm specification", "nat")
    refused("red", readFile(spec(p, "red")), "nat is no asm reduction specification (line 2, column 9)")
  }

  @Test
  def automatonInstalledWithAnotherGetsTheAxiomsOfItsText(): Unit = {
    val p = natProject()
    val sem =
      """automaton specification Sem
        |  using nat
        |  state variables s : nat;
        |  thread id tid : nat;
        |  initial state s = zero;
        |  declarations
        |    L0 :- Inc#(; ) { L1 :- s := succ(s) }
        |end automaton specification
        |""".stripMargin
    create("counter", "automaton specification", "nat")
    writeFile(spec(p, "counter"), automaton)
    create("sem", "automaton specification", "nat")
    writeFile(spec(p, "sem"), sem)
    // installed in one run after another automaton, and alone: the same generated axioms
    send(InstallSpecificationsCommand(List(Specname("counter"), Specname("sem")))).assertOk()
    val r = send(WorkOnUnitCommand(Some(Specname("sem")))).assertOk()
    assertEquals(Nil, r.dialogs)
    create("sem2", "automaton specification", "nat")
    writeFile(spec(p, "sem2"), sem)
    send(InstallUnitCommand(Specname("sem2"))).assertOk()
    val dvg = devinfo.get.devinfodvg
    assertEquals(dvg.get_spec_dvg("sem").specaxioms, dvg.get_spec_dvg("sem2").specaxioms)
  }
}
