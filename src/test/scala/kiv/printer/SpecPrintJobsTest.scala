/*
 * Writes and installs a set of specifications of many kinds, then opens each unit of interest and
 * checks what its Specification tab shows. The shown text names used specifications some-spec1,
 * some-spec2, …; the first test maps those back to the real names, parses both that text and the
 * file written to disk against the installed specifications, and requires equal results. The two
 * automaton tests check single fragments of the shown text: an operation's labels, and the
 * selector types of a special action. Every test starts a fresh project, so none depends on
 * another's state.
 */
package kiv.printer

import kiv.communication._
import kiv.parser.Parse
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The Specification tab of a unit of each kind (Work On): the specification in the syntax that the
// parser reads, its used specifications named some-spec1, some-spec2, ...; read back over them it
// is the installed specification.
class SpecPrintJobsTest {

  /**
   * Order matters: the loop below installs these in list order, so each specification comes after
   * those it uses or renames (nat before natplus, cell before conc, conc before concred).
   */
  private val specs: List[(String, String)] = List(
    "nat" -> "specification\n  sorts nat;\n  constants zero : nat;\n  functions succ : nat → nat;\n  predicates pos : nat;\n  variables m, n : nat;\nend specification\n",
    "elem" -> "specification\n  sorts elem;\n  constants e0 : elem;\n  predicates p : elem;\nend specification\n",
    "natplus" -> "enrich nat with\n  functions plus : nat × nat → nat prio 9;\n  variables k : nat;\nend enrich\n",
    "list" -> "data specification\n  using nat\n  list = nil | cons(hd : nat, tl : list);\n  variables l : list;\nend data specification\n",
    "elist" -> ("generic data specification\n  parameter elem\n  using nat\n  elist = enil | econs(ehd : elem, etl : elist) with isecons;\n" +
      "  variables el : elist;\nend generic data specification\n"),
    "tree" -> ("specification\n  parameter elem\n  using nat\n  data types tree = leaf | node(left : tree, val : elem, right : tree);\n" +
      "  functions size : tree → nat;\n  procedures count#(tree; nat);\n  variables t : tree;\n  axioms\n    size-leaf : size(leaf) = zero;\n" +
      "  declarations\n    count#(t; m) { m := size(t) }\nend specification\n"),
    "rennat" -> "rename natplus by morphism\n  plus → add prio 8 left;\n  k → j;\n  pos → positive;\nend rename\n",
    "twice" -> "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n",
    "acttwice" -> "actualize twice with nat by morphism\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend actualize\n",
    "insttwice" -> "instantiate twice with nat by mapping\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend instantiate\n",
    "run" -> ("asm specification run#\n  using nat\n  procedures count#(nat; nat);\n  input variables n;\n  state variables m;\n" +
      "  initial state m = zero;\n  final state m = n;\n  asm rule count#;\n  declarations\n    count#(n; m) { m := succ(m) }\nend asm specification\n"),
    "counter" -> ("data asm specification Counter\n  using nat\n  state variables X : nat flexible;\n  invariants\n    inv : X = zero ∨ X ≠ zero;\n" +
      "  declarations\n    initialization Init#(; ) { X := zero }\n    interface Add#(m; ) { X := m }\n" +
      "    interface Get#(; n) postcondition n = X { n := X }\nend data asm specification\n"),
    "counter2" -> "rename counter\n  Counter → Counter2 (X → Y);\nend rename\n",
    "cell" -> ("data asm specification Cell\n  using nat\n  state variables Z : nat flexible;\n  concurrent;\n  thread id Tid : nat;\n" +
      "  rely condition Z' = Z ∨ Z' = succ(Z);\n  declarations\n    initialization Init#(; ) { Z := zero }\n    interface Put#(m; ) { Z := m }\n" +
      "end data asm specification\n"),
    "conc" -> ("data asm specification Conc\n  using nat, cell\n  state variables X : nat flexible;\n  concurrent;\n  thread id Tid : nat;\n" +
      "  declarations\n    initialization Init#(; ) { X := zero }\n    interface Inc#(m; ) { Cell_Put#(m; ) }\nend data asm specification\n"),
    "concred" -> "asm reduction conc\n  inline calls Cell_Put#;\n  left mover Cell_Put#;\nend asm reduction\n")

  /**
   * The units whose printed text is checked, each one with at least one used specification; nat,
   * elem, natplus, twice and conc appear only as the specifications these build on.
   */
  private val kinds = List("list", "elist", "tree", "rennat", "acttwice", "insttwice", "run", "counter", "counter2", "cell", "concred")

  @Test
  def specificationTabOfEachKindReadsBackToTheSpecification(): Unit = {
    val p = newProject("specprint")
    // Every unit is created through the same dialog choice, while its file holds the actual kind
    // of specification (data, generic, rename, actualize, asm and so on).
    for ((name, text) <- specs) {
      writeFile(s"?/$p/specs/$name/specification.utf8", text)
      send(CreateSpecificationCommand(), "Specification" -> Text(name), "Specification Type" -> Pick("basic specification")).assertOk()
      send(InstallUnitCommand(Specname(name))).assertOk()
    }
    for (name <- kinds) {
      // Work On emits the unit's text in a SwitchUnitEvent; the last one is taken, and if no such
      // event comes, .last throws and the test fails.
      val shown = send(WorkOnUnitCommand(Some(Specname(name)))).assertOk().events.collect { case e: SwitchUnitEvent => e.specText }.last
      assertTrue(shown.contains("some-spec1"), name + ":\n" + shown)
      val dvg = devinfo.get.devinfodvg
      // Parsing against all installed specifications resolves the real names of the used
      // specifications; the result is the specification built under this unit's name.
      def read(text: String) = Parse.parse_prespec(text, dvg.getokdevspecs)._2(name)
      // the used specifications by their names again (the highest number first: some-spec1 is a prefix of some-spec10)
      val text = dvg.get_spec_dvg(name).sub_specs.zipWithIndex.reverse.foldLeft(shown) { case (t, (sp, i)) => t.replace("some-spec" + (i + 1), sp.specname) }
      // (both read now: the variables of the generated axioms are named as the signature at hand allows)
      val written = read(readFile(s"?/$p/specs/$name/specification.utf8"))
      // A parse error in the restored text becomes a test failure that shows the printed text, so
      // the failing syntax is visible.
      val back = try read(text) catch { case e: kiv.util.KIVError => fail(name + ": " + e + "\n" + shown) }
      // Comparing two parsed specifications, not strings, allows for layout differences between
      // the file and the printed form.
      assertEquals(written, back, name + ":\n" + shown)
    }
  }

  @Test
  def automatonOperationIsViewedWithItsLabels(): Unit = {
    val p = newProject("specprint")
    installSpecification(p, "nat", "basic specification", natSpec)
    // The Ticket automaton uses nat; its operation Take# has the label T0, and its two statements
    // have the labels T1 and T2.
    installSpecification(p, "ticket", "automaton specification", "automaton specification Ticket\n  using nat\n  state variables cnt : nat;\n" +
      "  local state variables loc : nat;\n  thread id t : nat;\n  initial state cnt = zero;\n  declarations\n" +
      "    T0 :- Take#(; ) { T1 :- loc := cnt; T2 :- cnt := succ(loc) }\nend automaton specification\n", "nat")
    send(WorkOnUnitCommand(Some(Specname("ticket")))).assertOk()
    // The operation is viewed as the theorem Take, and its body must keep both statement labels as
    // written.
    val shown = send(ViewTheoremCommand(Some("Take"))).assertOk().display("Theorem Take")
    assertTrue(shown.contains("{ T1 :- loc := cnt; T2 :- cnt := succ(loc) }"), shown)
  }

  @Test
  def automatonSpecialActionsAreShownWithTheTypesOfTheirSelectors(): Unit = {
    val p = newProject("specprint")
    installSpecification(p, "nat", "basic specification", natSpec)
    // The special action take has one selector, num, whose type nat must appear in the printed
    // declaration.
    installSpecification(p, "ticket", "automaton specification", "automaton specification Ticket\n  using nat\n  state variables cnt : nat;\n" +
      "  thread id t : nat;\n  special actions take(num : nat);\n  initial state cnt = zero;\n  declarations\n" +
      "    T0 :- Take#(; ) { cnt := succ(cnt) }\nend automaton specification\n", "nat")
    val shown = send(WorkOnUnitCommand(Some(Specname("ticket")))).assertOk().events.collect { case e: SwitchUnitEvent => e.specText }.last
    assertTrue(shown.contains("special actions take(num : nat);"), shown)
  }
}
