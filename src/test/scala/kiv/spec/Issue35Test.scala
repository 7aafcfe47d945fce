package kiv.spec

import kiv.communication._
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The variables of the generated axioms of a data specification (and of the data specifications an
// automaton specification generates) clash with no name of the specification: an automaton with
// thread id t and a data specification natlist over nat (n : nat) are worked on. Copy Specification
// gives a new specification with the text and used specifications of the copied one.
class Issue35Test {

  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  /** Creates the specification of the kind (the text written first: Create keeps it) and installs it. */
  def install(p: String, name: String, kind: String, text: String, used: String*): Unit = {
    writeFile(spec(p, name), text)
    send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick(kind),
      "nodes" -> Nodes(used.map(Specname(_)): _*)).assertOk()
    send(InstallUnitCommand(Specname(name))).assertOk()
  }

  val natWithPos: String = natSpec.replace("  variables", "  predicates pos : nat;\n  variables")

  val natlist: String =
    """data specification
      |  using nat
      |  natlist = nil | cons(tl : natlist, hd : nat);
      |end data specification
      |""".stripMargin

  @Test
  def automatonWithThreadIdTIsWorkedOn(): Unit = {
    val p = newProject("issue35")
    install(p, "nat", "basic specification", natWithPos)
    install(p, "ticket", "automaton specification",
      """automaton specification Ticket
        |  using nat
        |  state variables cnt : nat;
        |  local state variables loc : nat;
        |  thread id t : nat;
        |  initial state cnt = zero;
        |  declarations
        |    T0 :- Take#(; ) { T1 :- loc := cnt; T2 :- cnt := succ(loc) }
        |  invariants
        |    Ticket-idle, T0 → T2 : cnt = zero ∨ pos(cnt);
        |end automaton specification
        |""".stripMargin, "nat")
    val r = send(WorkOnUnitCommand(Some(Specname("ticket")))).assertOk()
    assertTrue(theorems(r, "ticket").containsSlice(List("Ticket-init-def", "Ticket-step-1")), theorems(r, "ticket").toString)
    assertTrue(theorems(r, "ticket").contains("Take-T1-inv"), theorems(r, "ticket").toString)
  }

  @Test
  def dataSpecificationOverNatIsWorkedOn(): Unit = {
    val p = newProject("issue35")
    install(p, "nat", "basic specification", natSpec)
    install(p, "natlist", "data specification", natlist, "nat")
    val r = send(WorkOnUnitCommand(Some(Specname("natlist")))).assertOk()
    assertEquals(Nil, r.dialogs)
    assertTrue(theorems(r, "natlist").containsSlice(List("natlist-dis-1-2", "natlist-inj-2")), theorems(r, "natlist").toString)
  }

  @Test
  def copySpecificationGivesTheTextUnderTheNewName(): Unit = {
    val p = newProject("issue35")
    install(p, "nat", "basic specification", natSpec)
    install(p, "natlist", "data specification", natlist, "nat")
    send(CopySpecificationCommand(Some(Specname("natlist"))), "Specification" -> Text("natlist2")).assertOk()
    assertEquals(natlist, readFile(spec(p, "natlist2")))
    assertEquals(List("nat"), devinfo.get.devinfodvg.get_devspec("natlist2").specusing)
    send(InstallUnitCommand(Specname("natlist2"))).assertOk()
    assertTrue(devinfo.get.devinfodvg.get_devspec("natlist2").specspec.nonEmpty)
  }
}
