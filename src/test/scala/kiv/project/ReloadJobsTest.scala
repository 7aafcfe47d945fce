/*
 * Checks that reloading nat reaches each kind of specification built on it. install makes a fresh
 * project and, for each name and text in order, writes the file, creates the spec and installs it,
 * so a spec must follow those it uses. reloadNatWithDouble rewrites nat with an extra function
 * double and reloads it with the theorem base; ops reads a spec's operations from the development
 * graph as name : type strings that the tests search for double. dvg is a def, so each use reads
 * the graph as the last job left it.
 */
package kiv.project

import kiv.communication._
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// Reload of a used specification: the users of each kind other than an enrichment are built again
// over the new spec (through their constructors) and see what it gained.
class ReloadJobsTest {

  /**
   * The base nat, without double; tests build their variants from it by string replacement.
   */
  val natSpec =
    """specification
      |  sorts nat;
      |  constants zero : nat;
      |  functions succ : nat → nat;
      |  variables n, m : nat;
      |end specification
      |""".stripMargin

  def dvg: Devgraph = devinfo.get.devinfodvg

  /** The spec files written first (Create keeps them), then created and installed in this order. */
  def install(specs: (String, String)*): String = {
    // The project's name is returned for the file paths the tests write.
    val p = newProject("reload")
    for ((name, text) <- specs) {
      writeFile(s"?/$p/specs/$name/specification.utf8", text)
      send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick("basic specification")).assertOk()
      // Installing right after creating means each spec's used specs must already be installed, so
      // order in the argument list matters.
      send(InstallUnitCommand(Specname(name))).assertOk()
    }
    p
  }

  /** nat gains the function double and is reloaded: its users. */
  def reloadNatWithDouble(p: String): Unit = {
    // nat is opened before its file is rewritten and reloaded.
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk()
    // The replacement appends a second functions line after succ's, giving functions double : nat
    // → nat.
    writeFile(s"?/$p/specs/nat/specification.utf8", natSpec.replace("succ : nat → nat;", "succ : nat → nat;\n  functions double : nat → nat;"))
    // The reload dialogs pick nat and answer yes to the theorem base question.
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("nat"), "theorem base" -> Yes).assertOk()
  }

  /**
   * Each operation becomes a string such as double : nat → nat, the form the tests search for.
   */
  def ops(spec: String): List[String] = dvg.get_spec_dvg(spec).specsignature.oplist.map(o => o.opsym.name + " : " + o.typ)

  @Test
  def dataComplexGenericAndRenamedUsersSeeTheNewOperation(): Unit = {
    // One user of each kind: data, data types inside a specification, generic, generic data, and a
    // renaming of the sort.
    val p = install("nat" -> natSpec,
      "natlist" -> "data specification\n  using nat\n  natlist = nil | cons(hd : nat, tl : natlist);\n  variables l : natlist;\nend data specification\n",
      "pair" -> "specification\n  using nat\n  data types pair = mkpair(fst : nat, snd : nat);\n  variables q : pair;\nend specification\n",
      "elem" -> "specification\n  sorts elem;\nend specification\n",
      "twice" -> "generic specification\n  parameter elem\n  using nat\n  target\n  functions twice : elem → nat;\nend generic specification\n",
      "elist" -> ("generic data specification\n  parameter elem\n  using nat\n  elist = enil | econs(ehd : elem, etl : elist);\n" +
        "  variables el : elist;\nend generic data specification\n"),
      "num" -> "rename nat by morphism\n  nat → num;\nend rename\n")
    reloadNatWithDouble(p)
    // num is checked separately below because its sort is renamed.
    for (user <- List("natlist", "pair", "twice", "elist")) {
      assertTrue(dvg.devget_spec(user).specstatus.unitinstalledp, user)
      assertTrue(ops(user).contains("double : nat → nat"), user + ": " + ops(user))
    }
    // the renaming of the sort reaches the new function
    assertTrue(ops("num").contains("double : num → num"), ops("num").toString)
  }

  @Test
  def actualizedAndInstantiatedUsersSeeTheNewOperation(): Unit = {
    // twice is used both by an actualization through a morphism and by an instantiation through a
    // mapping.
    val p = install("nat" -> natSpec,
      "elem" -> "specification\n  sorts elem;\nend specification\n",
      "twice" -> "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n",
      "acttwice" -> "actualize twice with nat by morphism\n  elem → nat;\nend actualize\n",
      "insttwice" -> "instantiate twice with nat by mapping\n  elem → nat;\nend instantiate\n")
    reloadNatWithDouble(p)
    for (user <- List("acttwice", "insttwice"))
      assertTrue(ops(user).contains("double : nat → nat"), user + ": " + ops(user))
  }

  @Test
  def aTheoremOfAUserOverASymbolTheReloadedSpecLostIsNoLongerOverTheSignature(): Unit = {
    // Inserts the predicate pos just before the variables line.
    val withPos = natSpec.replace("  variables", "  predicates pos : nat;\n  variables")
    val p = install("nat" -> withPos, "natplus" -> "enrich nat with\n  functions plus : nat × nat → nat;\nend enrich\n")
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    // pz uses pos, which the reload below takes away from nat.
    writeFile(s"?/$p/specs/natplus/sequents.utf8", "lemmas\n  pz : ⊦ pos(plus(zero, zero)) ∨ ¬ pos(zero);\n")
    send(LoadTheoremsCommand()).assertOk()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk()
    // nat is rewritten to the base text, so pos is gone after the reload.
    writeFile(s"?/$p/specs/nat/specification.utf8", natSpec)
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("nat"), "theorem base" -> Yes).assertOk()
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("natplus")).assertOk()
    val pz = devinfo.get.devinfobase.thelemmas.find(_.lemmaname == "pz").get
    // pz, over a symbol no longer in the signature, is marked Siginvalid.
    assertTrue(pz.validity.contains(kiv.lemmabase.Siginvalid), pz.validity.toString)
  }

  @Test
  def asmAndRuleUsersSeeTheNewOperation(): Unit = {
    val p = install("nat" -> natSpec,
      "counter" -> ("asm specification run#\n  using nat\n  procedures count#(nat; nat);\n  input variables n;\n" +
        "  state variables m;\n  initial state m = zero;\n  final state m = n;\n  asm rule count#;\n" +
        "  declarations\n    count#(n; m) { m := succ(m) }\nend asm specification\n"),
      "natrules" -> "rule specification\n  using nat\n  predicates le : nat × nat;\n  rules\n    le-refl : le(n, n);\nend rule specification\n")
    reloadNatWithDouble(p)
    for (user <- List("counter", "natrules"))
      assertTrue(ops(user).contains("double : nat → nat"), user + ": " + ops(user))
  }

  @Test
  def dataAsmUsersSeeTheNewOperation(): Unit = {
    def machine(name: String, using: String, state: String, conc: String, operation: String) =
      // Builds a data machine text; conc is inserted after the state variable line, which is where
      // the invariants or the concurrent lines go.
      s"data asm specification $name\n  using $using\n  state variables $state : nat flexible;\n$conc" +
        s"  declarations\n    initialization Init#(; ) { $state := zero }\n    interface $operation\nend data asm specification\n"
    val concurrent = "  concurrent;\n  thread id tid : nat;\n"
    val p = install("nat" -> natSpec,
      "counter" -> machine("Counter", "nat", "x", "  invariants\n    inv : x = zero ∨ x ≠ zero;\n", "Inc#(n; ) { x := succ(x) }"),
      "counter2" -> "rename counter\n  Counter → Counter2 (x → y);\nend rename\n",
      "cell" -> machine("Cell", "nat", "y", concurrent, "Put#(m; ) { y := m }"),
      "conc" -> machine("Conc", "nat, cell", "x", concurrent, "Inc#(m; ) { Cell_Put#(m; ) }"),
      "red" -> "asm reduction conc\n  inline calls Cell_Put#;\n  left mover Cell_Put#;\nend asm reduction\n")
    // counter's obligation names are kept so they can be compared after the reload.
    val obls = dvg.get_spec_dvg("counter").obligations.map(_.theoremname)
    reloadNatWithDouble(p)
    for (user <- List("counter", "counter2"))
      assertTrue(ops(user).contains("double : nat → nat"), user + ": " + ops(user))
    // the reduction's machine (conc with its calls inlined) is built again over the new conc
    val reduced = dvg.get_spec_dvg("red").asInstanceOf[kiv.spec.DataASMReductionSpec6].dataasm
    assertTrue(reduced.specsignature.oplist.exists(_.opsym.name == "double"), reduced.specsignature.oplist.toString)
    // The reload leaves counter's obligations unchanged by name.
    assertEquals(obls, dvg.get_spec_dvg("counter").obligations.map(_.theoremname))
  }

  def theorems(r: Result, unit: String): List[String] =
    // Takes the lemma names of the last theorem-base update for that unit; last throws if no such
    // event came.
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  @Test
  def theProofObligationsOfAnInstantiatedUserFollowTheReloadedActualSpec(): Unit = {
    val withPos = natSpec.replace("  variables", "  predicates pos : nat;\n  variables")
    val p = install("nat" -> withPos,
      "elem" -> "specification\n  sorts elem;\n  constants e0 : elem;\n  predicates p : elem;\n  axioms\n    p-e0 : p(e0);\nend specification\n",
      "twice" -> "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n",
      "insttwice" -> "instantiate twice with nat by mapping\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend instantiate\n")
    // Before the reload the instantiation has one obligation, vc-1.
    assertEquals(List("vc-1"), theorems(send(WorkOnSpecificationCommand(), "Work on" -> Pick("insttwice")).assertOk(), "insttwice"))
    // nat gets the obligation pos(zero) of the instantiation as an axiom
    send(WorkOnSpecificationCommand(), "Work on" -> Pick("nat")).assertOk()
    // The only "end" in the text is that of end specification, so the axioms section lands just
    // before it.
    writeFile(s"?/$p/specs/nat/specification.utf8", withPos.replace("end", "  axioms\n    pos-zero : pos(zero);\nend"))
    send(ReloadSpecificationCommand(), "Reload which" -> Pick("nat"), "theorem base" -> Yes).assertOk()
    // Once nat has pos(zero) as an axiom, the instantiation's obligation list is empty.
    assertEquals(Nil, theorems(send(WorkOnSpecificationCommand(), "Work on" -> Pick("insttwice")).assertOk(), "insttwice"))
  }
}
