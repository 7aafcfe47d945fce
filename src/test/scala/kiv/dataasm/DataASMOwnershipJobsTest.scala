package kiv.dataasm

import kiv.communication._
import kiv.parser.Parse
import kiv.prog.{LeftMover, RightMover}
import kiv.project.Specname
import kiv.spec.{ConcurrentDataASM, DataASMReductionSpec6, DataASMSpec7}
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The parts of data asm specifications beyond machines and operations: ownership (fields, the
// hierarchy of owned expressions, submachines owned as a whole), invariant expressions, atomic and
// read (and crash) reductions of an asm reduction specification, contract theorems strengthening the machine's
// own proof obligations, lemma variants.
class DataASMOwnershipJobsTest {

  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  def create(name: String, kind: String, used: String*): Unit =
    send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick(kind),
      "nodes" -> Nodes(used.map(Specname(_)): _*)).assertOk()

  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  @Test
  def ownershipAndInvariantExpressionsGoIntoTheConcurrentMachine(): Unit = {
    val nat = Parse.parse_prespec(natSpec, Nil)._2("nat")
    def build(kind: String, ownership: String): DataASMSpec7 =
      Parse.parse_prespec(
        s"""data asm specification
           |  using nat
           |  variables k : nat;
           |  state variables x : nat flexible; f : nat → nat flexible;
           |  $kind;
           |  thread id tid : nat;
           |  $ownership
           |  declarations
           |    initialization Init#(; ) { x := zero }
           |end data asm specification
           |""".stripMargin, List(("nat", nat)))._2("conc").asInstanceOf[DataASMSpec7]
    val ct = build("concurrent", """ownership fields succ with zero;
                                   |  ownership hierarchy
                                   |    x owned by tid;
                                   |    f(k) owned by k;
                                   |  invariant expressions x, f(zero);""".stripMargin)
      .dataasmtype.asInstanceOf[ConcurrentDataASM]
    // an owned expression guards the state variable it lies in; the fields keep their predicate
    assertEquals(List("x", "f"), ct.exprownershiphierarchy.map(_.guardedstate.xovsym.name))
    assertEquals(List("succ" -> Some("zero")), ct.ownershipfields.map(f =>
      kiv.printer.Prettyprint.pp(f.field) -> f.predicate.map(_.opsym.name)))
    assertEquals(List("x", "f(zero)"), ct.invariantexpressions.map(e => kiv.printer.Prettyprint.pp(e.expr)))
    assertTrue(ct.strengthensGuarantee)
    // the proof obligation generator checks the hierarchy: k is no state variable
    val e1 = assertThrows(classOf[kiv.util.Typeerror], () => build("concurrent", "ownership hierarchy k owned by tid;"))
    assertTrue(e1.toString.contains("not a state variable"), e1.toString)
    val e2 = assertThrows(classOf[kiv.util.Parsererror], () => build("sequential", "invariant expressions x;"))
    assertTrue(e2.toString.contains("Only a concurrent data ASM"), e2.toString)
  }

  @Test
  def atomicReadAndCrashReductionsOfAMachineOwningItsSubmachine(): Unit = {
    // (flexible variables are written in capitals: the signature has the static x of each flexible X)
    val p = newProject("dasmown")
    create("nat", "basic specification")
    writeFile(spec(p, "nat"), natSpec)
    send(InstallUnitCommand(Specname("nat"))).assertOk()
    create("cell", "data asm specification", "nat")
    writeFile(spec(p, "cell"),
      """data asm specification Cell
        |  using nat
        |  state variables Y : nat flexible;
        |  concurrent;
        |  thread id Tid : nat;
        |  declarations
        |    initialization Init#(; ) { Y := zero }
        |    interface Put#(m; ) { Y := m }
        |end data asm specification
        |""".stripMargin)
    create("conc", "data asm specification", "nat", "cell")
    writeFile(spec(p, "conc"),
      """data asm specification Conc
        |  using nat, cell
        |  state variables X : nat flexible;
        |  concurrent;
        |  thread id Tid : nat;
        |  asm ownership hierarchy
        |    Cell owned by Tid;
        |  declarations
        |    initialization Init#(; ) { X := zero }
        |    interface Inc#(m; ) { atomic { X := succ(X) }; Cell_Put#(X; ) }
        |end data asm specification
        |""".stripMargin)
    send(InstallSpecificationsCommand(List(Specname("cell"), Specname("conc")))).assertOk()
    create("red", "asm reduction specification", "conc")
    val skel = readFile(spec(p, "red"))
    def reduce(reductions: String): Result = {
      writeFile(spec(p, "red"), skel.replace("asm reduction conc\n", "asm reduction conc\n" + reductions))
      send(InstallUnitCommand(Specname("red")))
    }
    // a mover written in the atomic statement of an atomic reduction is refused
    val r = reduce("  left mover atomic right mover { X := succ(X) };\n")
    assertTrue(r.dialogs.exists(_.contains("mover type")), r.dialogs.toString)
    reduce("  left mover atomic { X := succ(X) };\n  right mover X;\n  crash neutral Cell_Put#;\n").assertOk()
    send(WorkOnUnitCommand(Some(Specname("red")))).assertOk()
    val red = devinfo.get.get_unitinfo.unitinfosysinfo.sysdatas.dataspec.asInstanceOf[DataASMReductionSpec6]
    assertEquals(List(LeftMover, RightMover, CrashNeutral), red.reductions.map {
      case a: AtomicReduction => a.movertype
      case rd: ReadReduction => rd.movertype
      case c: CrashReduction => c.reductiontype
      case other => fail(other.toString)
    })
    // the submachine owned as a whole is atomic, with the state it guards
    assertTrue(red.dataasm.dataasmtype.isSubmachineAtomic(Symbol("Cell")))
    assertEquals(List(List("Y")), red.dataasm.dataasmtype.asmownershiphierarchy.map(_.guardedstate.map(_.xovsym.name)))
  }

  @Test
  def contractTheoremAndLemmaVariantAreGeneratedForTheMachine(): Unit = {
    val nat = Parse.parse_prespec(natSpec, Nil)._2("nat")
    val sp = Parse.parse_prespec(
      """data asm specification
        |  using nat
        |  variables k : nat;
        |  state variables x : nat;
        |  invariants
        |    inv : x = zero ∨ x ≠ zero;
        |  theorems
        |    IncPre : contract Inc-inv strengthen precondition x = zero;
        |    lem : k = zero ∧ x = x ∨ k ≠ zero;
        |      reduce variant lemr with fixed k;
        |  declarations
        |    initialization Init#(; ) { x := zero }
        |    interface Inc#(; ) { x := succ(x) }
        |end data asm specification
        |""".stripMargin, List(("nat", nat)))._2("counter").asInstanceOf[DataASMSpec7]
    val inc = sp.obligations.find(_.theoremname == "Inc-inv").get.theoremseq
    val gen = sp.gentheoremlist.find(_.theoremname == "IncPre").get.theoremseq
    // the precondition comes before the obligation's antecedent, the goal stays
    assertEquals("x = zero" :: inc.ant.map(kiv.printer.Prettyprint.pp(_)), gen.ant.map(kiv.printer.Prettyprint.pp(_)))
    assertEquals(inc.suc, gen.suc)
    // the reduce variant: the clauses of the theorem's conjunctive normal form
    assertEquals(List("lemr-1: k = zero ⊦ k = zero", "lemr-2: k = zero ⊦ x = x"), sp.gentheoremlist.filter(_.theoremname.startsWith("lemr"))
      .map(t => t.theoremname + ": " + kiv.printer.Prettyprint.pp(t.theoremseq)))
  }
}
