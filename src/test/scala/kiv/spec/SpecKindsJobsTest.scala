package kiv.spec

import kiv.communication._
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The unit jobs (create, install, work on) for the asm and rule specifications, sent as the
// development graph's menus send them, over a basic specification nat.
class SpecKindsJobsTest {

  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  /** A new project with nat installed and the unit name of the given kind created over it. */
  def createOverNat(name: String, kind: String): String = {
    val p = newProject("kinds")
    send(CreateSpecificationCommand(), "Specification" -> Text("nat"),
      "Specification Type" -> Pick("basic specification")).assertOk()
    writeFile(spec(p, "nat"), natSpec)
    send(InstallSpecificationsCommand(List(Specname("nat")))).assertOk()
    send(CreateSpecificationCommand(), "Specification" -> Text(name),
      "Specification Type" -> Pick(kind), "nodes" -> Nodes(Specname("nat"))).assertOk()
    p
  }

  def counter(input: String = "n") =
    s"""asm specification run#
       |  using nat
       |
       |  procedures count#(nat; nat);
       |
       |  input variables $input;
       |
       |  state variables m;
       |
       |  initial state m = zero;
       |
       |  final state m = n;
       |
       |  asm rule count#;
       |
       |  declarations
       |    count#(n; m) { m := succ(m) }
       |
       |end asm specification
       |""".stripMargin

  @Test
  def asmSpecificationSkeletonAndExampleInstallAndWorkOn(): Unit = {
    val p = createOverNat("counter", "asm specification")
    val file = spec(p, "counter")
    assertTrue(readFile(file).startsWith("asm specification asm#"), readFile(file))
    // the skeleton as written by create unit installs
    send(InstallSpecificationsCommand(List(Specname("counter")))).assertOk()
    send(UninstallSpecificationsCommand(List(Specname("counter"))), "Really uninstall" -> Yes).assertOk()
    writeFile(file, counter())
    send(InstallSpecificationsCommand(List(Specname("counter")))).assertOk()
    val r = send(WorkOnSpecificationCommand(), "Work on" -> Pick("counter")).assertOk()
    assertEquals(List("count#"), theorems(r, "counter"))
    // the asm procedure, not declared in the signature, takes the inputs as value and the state as var parameters
    val asm = devinfo.get.devinfounits.head.unitinfosysinfo.sysdatas.dataspec
    assertTrue(asm.asmspecp)
    assertEquals("run#(nat; nat)", s"${asm.asmproc.procsym.name}(${asm.asmproc.proctype.mvalueparams.mkString(", ")}; " +
      s"${asm.asmproc.proctype.mvarparams.mkString(", ")})")
    assertEquals("count#", asm.asmruleproc.procsym.name)
  }

  @Test
  def asmSpecificationWhoseProcedureIsDeclaredKeepsItsDeclaration(): Unit = {
    val p = createOverNat("counter", "asm specification")
    writeFile(spec(p, "counter"), counter()
      .replace("procedures count#(nat; nat);", "procedures count#(nat; nat);\n             run#(nat; nat; nat);")
      .replace("{ m := succ(m) }", "{ m := succ(m) };\n    run#(n; m; k) { k := m }")
      .replace("using nat", "using nat\n  variables k : nat;"))
    send(InstallSpecificationsCommand(List(Specname("counter")))).assertOk()
    val r = send(WorkOnSpecificationCommand(), "Work on" -> Pick("counter")).assertOk()
    assertEquals(List("count#", "run#"), theorems(r, "counter").sorted)
    val asm = devinfo.get.devinfounits.head.unitinfosysinfo.sysdatas.dataspec
    assertEquals(List("nat"), asm.asmproc.proctype.moutparams.map(_.toString))
  }

  @Test
  def asmSpecificationWithAnUndeclaredInputVariableIsNotInstalled(): Unit = {
    val p = createOverNat("counter", "asm specification")
    writeFile(spec(p, "counter"), counter("k"))
    val r = send(InstallSpecificationsCommand(List(Specname("counter"))))
    assertTrue(r.dialogs.exists(_.contains("A declared variable is expected here")), r.dialogs.toString)
    assertTrue(devinfo.get.devinfodvg.devget_spec("counter").specstatus.unitcreatedp)
  }

  @Test
  def ruleSpecificationInstallsWithItsRulesAsAxioms(): Unit = {
    val p = createOverNat("natrules", "enriched specification")
    writeFile(spec(p, "natrules"),
      """rule specification
        |  using nat
        |
        |  predicates le : nat × nat;
        |
        |  rules
        |    le-succ : le(m, n) ⊦ le(m, succ(n));
        |    le-refl : le(n, n);
        |
        |end rule specification
        |""".stripMargin)
    send(InstallSpecificationsCommand(List(Specname("natrules")))).assertOk()
    val r = send(WorkOnSpecificationCommand(), "Work on" -> Pick("natrules")).assertOk()
    assertEquals(List("le-refl", "le-succ"), theorems(r, "natrules").sorted)
  }

  @Test
  def automatonProofsOverASpecificationThatIsNoAutomatonAreNotInstalled(): Unit = {
    val p = createOverNat("natproofs", "enriched specification")
    writeFile(spec(p, "natproofs"), "automaton proofs nat\n  theorems\n    t : succ(n) = succ(n);\nend automaton proofs\n")
    val r = send(InstallSpecificationsCommand(List(Specname("natproofs"))))
    assertTrue(r.dialogs.exists(_.contains("nat is not an automaton specification")), r.dialogs.toString)
  }
}
