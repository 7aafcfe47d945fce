/*
 * Tests the unit jobs by driving the engine as its menus do. Each test builds a fresh project over
 * a nat specification: it writes the specification texts, installs them and works on the unit. It
 * then checks the engine's state: the theorem names from the result's theorem base update events,
 * the dialogs of a refused install, and the installed specification read from the development
 * graph. Units over nat come either from createOverNat, which creates the unit for the test to
 * fill, or from installSpecification, which creates and installs it with its text.
 */
package kiv.spec

import kiv.communication._
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The unit jobs (create, install, work on, copy) for the asm, rule, automaton and data
// specifications, sent as the development graph's menus send them, over a basic specification nat.
// The variables of the generated axioms of a data specification (and of the data specifications an
// automaton specification generates) clash with no name of the specification: an automaton with
// thread id t and a data specification natlist over nat (n : nat) are worked on. Copy Specification
// gives a new specification with the text and used specifications of the copied one.
class SpecKindsJobsTest {

  /**
   * The path of the specification text of the unit name in project p; tests read the created
   * skeleton from it and overwrite it before installing.
   */
  def spec(p: String, name: String) = s"?/$p/specs/$name/specification.utf8"

  /**
   * The lemma names of the last theorem base update the result reports for the unit, so a later
   * update within the same result wins; with no such update `last` throws and the test fails.
   */
  def theorems(r: Result, unit: String): List[String] =
    r.events.collect { case UpdateTheorembaseEvent(u, ls) if u.name == unit => ls.map(_.lemmaname) }.last

  /** A new project with nat installed and the unit name of the given kind created over it. */
  def createOverNat(name: String, kind: String): String = {
    // nat is written and installed before the second unit is created, and that unit is created
    // with nat selected as its used specification; its text is left for the test to write.
    val p = newProject("kinds")
    send(CreateSpecificationCommand(), "Specification" -> Text("nat"),
      "Specification Type" -> Pick("basic specification")).assertOk()
    writeFile(spec(p, "nat"), natSpec)
    send(InstallSpecificationsCommand(List(Specname("nat")))).assertOk()
    send(CreateSpecificationCommand(), "Specification" -> Text(name),
      "Specification Type" -> Pick(kind), "nodes" -> Nodes(Specname("nat"))).assertOk()
    p
  }

  /**
   * The text of an asm specification with input variable `input` and state variable m over nat;
   * with the default n the input is declared, while with k (see the test below) it is not, unless
   * a test adds `variables k : nat`.
   */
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
    // The skeleton is uninstalled, confirming the question with Yes, so the example text written
    // next is installed in its place.
    send(UninstallSpecificationsCommand(List(Specname("counter"))), "Really uninstall" -> Yes).assertOk()
    writeFile(file, counter())
    send(InstallSpecificationsCommand(List(Specname("counter")))).assertOk()
    val r = send(WorkOnSpecificationCommand(), "Work on" -> Pick("counter")).assertOk()
    assertEquals(List("count#"), theorems(r, "counter"))
    // the asm procedure, not declared in the signature, takes the inputs as value and the state as var parameters
    val asm = devinfo.get.devinfounits.head.unitinfosysinfo.sysdatas.dataspec
    assertTrue(asm.asmspecp)
    // The expected string joins the procedure name, its value parameters and its var parameters:
    // input n : nat and state m : nat give run#(nat; nat).
    assertEquals("run#(nat; nat)", s"${asm.asmproc.procsym.name}(${asm.asmproc.proctype.mvalueparams.mkString(", ")}; " +
      s"${asm.asmproc.proctype.mvarparams.mkString(", ")})")
    assertEquals("count#", asm.asmruleproc.procsym.name)
  }

  @Test
  def asmSpecificationWhoseProcedureIsDeclaredKeepsItsDeclaration(): Unit = {
    val p = createOverNat("counter", "asm specification")
    // Three edits declare run# with a third parameter, give it a declaration that writes k, and
    // declare k; the asm procedure then keeps this declaration, so its out parameters are the
    // single nat of k.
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
    // No assertOk here: the install is expected to fail, reported by a dialog, and the unit stays
    // in its created status.
    val r = send(InstallSpecificationsCommand(List(Specname("counter"))))
    assertTrue(r.dialogs.exists(_.contains("A declared variable is expected here")), r.dialogs.toString)
    assertTrue(devinfo.get.devinfodvg.devget_spec("counter").specstatus.unitcreatedp)
  }

  @Test
  def ruleSpecificationInstallsWithItsRulesAsAxioms(): Unit = {
    // The unit is created as an enriched specification, but the written text is a rule
    // specification, and the test expects it to install with its two rules as axioms.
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

  /**
   * Java's replace inserts the predicate pos before every occurrence of the variables line in
   * natSpec.
   */
  val natWithPos: String = natSpec.replace("  variables", "  predicates pos : nat;\n  variables")

  /**
   * A free data type over nat with the constructors nil and cons and the selectors tl and hd.
   */
  val natlist: String =
    """data specification
      |  using nat
      |  natlist = nil | cons(tl : natlist, hd : nat);
      |end data specification
      |""".stripMargin

  @Test
  def automatonWithThreadIdTIsWorkedOn(): Unit = {
    val p = newProject("generated")
    installSpecification(p, "nat", "basic specification", natWithPos)
    installSpecification(p, "ticket", "automaton specification",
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
    // containsSlice requires both names next to each other in this order, not just both present.
    assertTrue(theorems(r, "ticket").containsSlice(List("Ticket-init-def", "Ticket-step-1")), theorems(r, "ticket").toString)
    assertTrue(theorems(r, "ticket").contains("Take-T1-inv"), theorems(r, "ticket").toString)
  }

  @Test
  def dataSpecificationOverNatIsWorkedOn(): Unit = {
    val p = newProject("generated")
    installSpecification(p, "nat", "basic specification", natSpec)
    installSpecification(p, "natlist", "data specification", natlist, "nat")
    val r = send(WorkOnUnitCommand(Some(Specname("natlist")))).assertOk()
    // Working on the data specification must raise no dialog; its generated axioms include the
    // distinctness and injectivity lemmas checked next.
    assertEquals(Nil, r.dialogs)
    assertTrue(theorems(r, "natlist").containsSlice(List("natlist-dis-1-2", "natlist-inj-2")), theorems(r, "natlist").toString)
  }

  @Test
  def copySpecificationGivesTheTextUnderTheNewName(): Unit = {
    val p = newProject("copy")
    installSpecification(p, "nat", "basic specification", natSpec)
    installSpecification(p, "natlist", "data specification", natlist, "nat")
    // The copy gets exactly the copied text and the same used specifications, and it must install
    // on its own.
    send(CopySpecificationCommand(Some(Specname("natlist"))), "Specification" -> Text("natlist2")).assertOk()
    assertEquals(natlist, readFile(spec(p, "natlist2")))
    assertEquals(List("nat"), devinfo.get.devinfodvg.get_devspec("natlist2").specusing)
    send(InstallUnitCommand(Specname("natlist2"))).assertOk()
    assertTrue(devinfo.get.devinfodvg.get_devspec("natlist2").specspec.nonEmpty)
  }

  @Test
  def instantiationByMappingMapsAnIfThenElseOverTheParameterSort(): Unit = {
    val p = newProject("instantiate")
    // The axiom p-ite of elem applies p to an if-then-else over elem; mapping e0 to zero and p to
    // pos must turn it into pos((pos(zero) ⊃ zero; zero)) in the only verification condition,
    // vc-1.
    installSpecification(p, "nat", "basic specification", natSpec.replace("  variables", "  predicates pos : nat;\n  variables"))
    installSpecification(p, "elem", "basic specification",
      "specification\n  sorts elem;\n  constants e0 : elem;\n  predicates p : elem;\n  axioms\n    p-ite : p((p(e0) ⊃ e0; e0));\nend specification\n")
    installSpecification(p, "twice", "basic specification",
      "generic specification\n  parameter elem\n  target\n  functions twice : elem → elem;\nend generic specification\n")
    installSpecification(p, "insttwice", "basic specification",
      "instantiate twice with nat by mapping\n  elem → nat;\n  e0 → zero;\n  p → pos;\nend instantiate\n")
    assertEquals(List("vc-1"), theorems(send(WorkOnUnitCommand(Some(Specname("insttwice")))).assertOk(), "insttwice"))
    val shown = send(ViewTheoremCommand(Some("vc-1"))).assertOk().display("Theorem vc-1")
    assertTrue(shown.contains("pos((pos(zero) ⊃ zero; zero))"), shown)
  }

  @Test
  def instantiationWithoutParameterSpecsKeepsTheSelectorsOfTheGenericDataSpecification(): Unit = {
    val p = newProject("instantiate")
    installSpecification(p, "nat", "basic specification", natSpec)
    installSpecification(p, "elem", "basic specification", "specification\n  sorts elem;\nend specification\n")
    installSpecification(p, "elist", "basic specification",
      "generic data specification\n  parameter elem\n  elist = enil | econs(ehd : elem, etl : elist);\nend generic data specification\n")
    installSpecification(p, "natlist", "basic specification",
      "instantiate elist with nat by mapping\n  elem → nat;\nend instantiate\n")
    // Instantiating the generic data specification with no parameter specification named must
    // still leave ehd and etl as the free selectors.
    val sels = devinfo.get.devinfodvg.get_devspec("natlist").specspec.get.freeselectors
    assertEquals(List("ehd", "etl"), sels.map(_.opsym.name).sorted, sels.toString)
  }

  @Test
  def instantiationByMappingRetypesTheExceptionOfThrowAndCatch(): Unit = {
    val p = newProject("instantiate")
    installSpecification(p, "nat", "basic specification", natSpec)
    installSpecification(p, "elem", "basic specification", "specification\n  sorts elem;\nend specification\n")
    installSpecification(p, "thrower", "basic specification",
      "generic specification\n  parameter elem\n  target\n  constants err : elem;\n  procedures thr#(elem; elem);\n" +
      "  variables x, y : elem;\n  declarations\n    thr#(x; y) { try { throw err } catch { case err : y := x } }\n" +
      "end generic specification\n")
    installSpecification(p, "natthrower", "basic specification", "instantiate thrower with nat by mapping\n  elem → nat;\nend instantiate\n")
    // Walks any value: Throw0 gives its exception, OpHandler its exception plus those inside its
    // handler program, and every other Product, lists included since their cells are case classes,
    // is searched field by field. For thr# this finds one throw and one handler, hence two
    // entries.
    def exceptions(x: Any): List[kiv.expr.Op] = x match {
      case kiv.prog.Throw0(op, _) => List(op)
      case kiv.prog.OpHandler(op, prog) => op :: exceptions(prog)
      case x: Product => x.productIterator.toList.flatMap(exceptions)
      case _ => Nil
    }
    val excs = exceptions(devinfo.get.devinfodvg.get_devspec("natthrower").specspec.get.specdecls)
    // Both occurrences of err, the thrown one and the caught one, must have the instantiated type
    // nat instead of elem.
    assertEquals(List("err : nat", "err : nat"), excs.map(op => s"${op.opsym.name} : ${op.typ}"))
  }

  @Test
  def renamingADataASMRenamesTheConditionOfItsInitialization(): Unit = {
    val p = newProject("rename")
    installSpecification(p, "nat", "basic specification", natSpec)
    installSpecification(p, "counter", "data asm specification",
      "data asm specification Counter\n  using nat\n  state variables X : nat flexible;\n  declarations\n" +
      "    initialization Init#(; ) with X = zero { X := zero }\nend data asm specification\n", "nat")
    installSpecification(p, "rencounter", "basic specification", "rename counter by morphism\n  zero → null;\nend rename\n")
    // Takes the condition of each initialization operation of the renamed specification; renaming
    // zero to null must turn X = zero into X = null.
    val conds = devinfo.get.devinfodvg.get_devspec("rencounter").specspec.get.specdecls.collect {
      case kiv.prog.Opdeclaration0(_, _, kiv.prog.InitializationOperation(cond), _, _) => kiv.printer.Prettyprint.xpp(cond) }
    assertEquals(List("X = null"), conds)
  }
}
