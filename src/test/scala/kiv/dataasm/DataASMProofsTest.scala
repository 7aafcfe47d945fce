package kiv.dataasm

import kiv.communication._
import kiv.project.Specname
import kiv.proof.GoalinfoFct
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The proof obligations of data asm specifications are proved by the program's own proof jobs: a
// true obligation of a small correct machine is closed by symbolic execution and the simplifier,
// the obligation of a machine that breaks its invariant (or guarantee) is not closed by the same steps.
class DataASMProofsTest {

  var project = ""

  /**
   * A project with nat and the data asm unit "machine" (its text given; using nat and, if given, the
   * data asm unit "cell") installed, the unit open.
   */
  def install(text: String, cell: String = ""): Unit = {
    val p = newProject("dasmpo")
    project = p
    def create(name: String, kind: String, used: String*): Unit =
      send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick(kind),
        "nodes" -> Nodes(used.map(Specname(_)): _*)).assertOk()
    create("nat", "basic specification")
    writeFile(s"?/$p/specs/nat/specification.utf8", natSpec)
    send(InstallUnitCommand(Specname("nat"))).assertOk()
    if (cell.nonEmpty) {
      create("cell", "data asm specification", "nat")
      writeFile(s"?/$p/specs/cell/specification.utf8", cell)
      send(InstallUnitCommand(Specname("cell"))).assertOk()
    }
    create("machine", "data asm specification", (if (cell.nonEmpty) List("nat", "cell") else List("nat")): _*)
    writeFile(s"?/$p/specs/machine/specification.utf8", text)
    send(InstallUnitCommand(Specname("machine"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("machine")))).assertOk()
  }

  /** Begins the proof of the obligation and runs symbolic execution and the simplifier on it: closed? */
  def proved(po: String): Boolean = {
    send(BeginProofCommand(po)).assertOk()
    send(SelectHeuristicsCommand(Some((Some(true), List("symbolic execution", "calls nonrecursive", "simplifier"))))).assertOk()
    val d = devinfo.get
    val closed = d.devinfosysinfo.current_proofp && GoalinfoFct.proof_finishedp(d.devinfoseqinfo)
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    closed
  }

  def machine(kind: String, state: String, rely: String, operations: String): String =
    s"""data asm specification
       |  using nat
       |  state variables $state;
       |  $kind
       |  rely condition $rely;
       |  invariants
       |    inv : X = zero;
       |  declarations
       |    initialization Init#(; ) { X := zero }
       |$operations
       |end data asm specification
       |""".stripMargin

  @Test
  def sequentialMachineInvariantObligationsAreProvedOnlyWhenTheyHold(): Unit = {
    install(machine("sequential;", "x : nat", "true",
      """    interface Get#(; n) { n := x }
        |    interface Reset#(; ) { x := zero }""".stripMargin).replace("X", "x"))
    assertTrue(proved("Init-inv"))
    assertTrue(proved("Get-inv"))
    install(machine("sequential;", "x : nat", "true", "    interface Inc#(; ) { x := succ(x) }").replace("X", "x"))
    assertFalse(proved("Inc-inv"))
  }

  @Test
  def concurrentMachineInitializationAndAtomicOperationsAreProvedOverStaticState(): Unit = {
    // the flexible state (named in capitals as flexible variables are) is static in the obligations of
    // the initialization and of atomic operations: the program there is the operation's body over the
    // static state; the guarantee relates the state before (X) and after (X') the step
    install(machine("concurrent;\n  thread id Tid : nat;", "X : nat flexible", "X' = X",
      "    interface Get#(; n) { atomic { n := X } }"))
    assertTrue(proved("Init-inv"))
    assertTrue(proved("Get-guar"))
    install(machine("concurrent;\n  thread id Tid : nat;", "X : nat flexible", "X' = X",
      "    interface Inc#(; ) { atomic { X := succ(X) } }"))
    assertFalse(proved("Inc-inv"))
  }

  @Test
  def callsOfSubmachineOperationsAreInlinedOverStaticState(): Unit = {
    // the initialization establishes the submachine's invariant by calling its initialization
    val cell = machine("concurrent;\n  thread id Tid : nat;", "X : nat flexible", "X' = X", "")
      .replaceFirst("data asm specification", "data asm specification Cell").replace("inv : X", "cellinv : X")
    install(machine("concurrent;\n  thread id Tid : nat;", "Y : nat flexible", "Y' = Y", "")
      .replace("using nat", "using nat, cell").replace("inv : X", "inv : Y")
      .replace("Init#(; ) { X := zero }", "Init#(; ) { Y := zero; Cell_Init#(; ) }"), cell)
    assertTrue(proved("Init-inv"))
  }

  @Test
  def withRGIPredicatesTheObligationsAreProvedByTheirDefinitions(): Unit = {
    // the invariant Inv(X) and the guarantee of a sequential operation SGuar(X before, X after) are
    // predicates defined by generated axioms (simplifier rules here)
    def rgi(operation: String): Unit = {
      install(machine("sequential;\n  options with RGI predicates;", "X : nat flexible", "X' = X", operation))
      send(AddLocalSimplifierRulesCommand(Some(List("machineInv-def", "machineSGuar-def")))).assertOk()
    }
    rgi("    interface Get#(; n) { n := X }")
    assertTrue(proved("Get-guar"))
    // the predicates are in the unit's signature with their types: Inv over one copy of the state
    writeFile(s"?/$project/specs/machine/sequents.utf8", "lemmas\n  zero-inv : ⊦ machineInv(zero);\n")
    assertEquals(Nil, send(LoadNewTheoremsCommand()).assertOk().dialogs)
    rgi("    interface Inc#(; ) { X := succ(X) }")
    assertFalse(proved("Inc-guar"))
  }

  @Test
  def rgObligationOfAConcurrentOperationIsProvedByItsStepOnlyWhenTheStepKeepsTheGuarantee(): Unit = {
    // rg-Inc: the body's step (tl call, tl assign) must keep the guarantee (the thread id and the state
    // primed: flexible), the step's new state named alike in the step's equations and in the guarantee;
    // the simplifier closes the goals one by one (a step that breaks the guarantee leaves one open)
    def rg(guarantee: String): Boolean = {
      install(machine("concurrent;\n  thread id Tid : nat;", "X : nat flexible", guarantee,
        "    interface Inc#(; ) { X := succ(X) }").replace("inv : X = zero", "inv : X = X"))
      send(BeginProofCommand("rg-Inc")).assertOk()
      send(ApplyRuleCommand("tl call right")).assertOk()
      send(ApplyRuleCommand("tl assign right")).assertOk()
      for (_ <- 1 to 6) send(ApplyRuleCommand("simplifier"))
      val d = devinfo.get
      val closed = d.devinfosysinfo.current_proofp && GoalinfoFct.proof_finishedp(d.devinfoseqinfo)
      send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
      closed
    }
    assertTrue(rg("X' = X ∨ X' = succ(X)"))
    assertFalse(rg("X' = X"))
  }

  @Test
  def rgiDefinitionsTakeTheSelectedGuaranteeOfTheSubmachines(): Unit = {
    // the submachine's guarantee X' = X is explicit: in the plain guarantee, not in the established one
    val cell = machine("concurrent;\n  thread id Tid : nat;", "X : nat flexible", "X' = X", "")
      .replaceFirst("data asm specification", "data asm specification Cell").replace("inv : X", "cellinv : X")
    install(machine("concurrent;\n  thread id Tid : nat;\n  options with RGI predicates;", "Y : nat flexible", "Y' = Y", "")
      .replace("using nat", "using nat, cell").replace("inv : X", "inv : Y")
      .replace("Init#(; ) { X := zero }", "Init#(; ) { Y := zero; Cell_Init#(; ) }"), cell)
    def definition(name: String): String =
      kiv.printer.Prettyprint.pp(devinfo.get.devinfobase.thelemmas.find(_.lemmaname == name).get.thelemma)
    assertTrue(definition("machineGuar-def").contains("X' = X"), definition("machineGuar-def"))
    assertFalse(definition("machineEGuar-def").contains("X' = X"), definition("machineEGuar-def"))
  }
}
