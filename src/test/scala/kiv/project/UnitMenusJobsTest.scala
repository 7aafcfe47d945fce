/*
 * Tests that drive the engine through the unit menus by sending commands with dialog answers keyed
 * by dialog title, then checking the returned Result and the shared devinfo state. Each test
 * starts with openNatb or openNatc, which write the specification and sequents files into a fresh
 * project and then install, open and load the unit. proveBySimplifier brings a theorem to a
 * proved, saved state. Order matters: replay, delete, extern and check jobs only see proofs that
 * were kept and saved before them. Some checks also read the unit's files directly, such as its
 * proofs directory, its config and hiddensimprules.
 */
package kiv.project

import kiv.communication._
import kiv.lemmabase.Lemmainfo0
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The entries of a unit's menus (File, Proof > Some, Proof > Add Extern, Unit) and Fix Project,
// sent as the menus send them, on a basic specification natb and its enrichment natc.
class UnitMenusJobsTest {

  /**
   * plus-zero and plus-succ let the simplifier turn plus(n, succ(succ(zero))) into succ(plus(n,
   * succ(zero))), then succ(succ(plus(n, zero))), then succ(succ(n)), which is how natc's plus-two
   * is proved.
   */
  val natbSpec =
    """specification
      |  sorts nat;
      |  constants zero : nat;
      |  functions succ : nat → nat;
      |            plus : nat × nat → nat;
      |  predicates even : nat;
      |  variables m, n : nat;
      |  axioms
      |    plus-zero : plus(n, zero) = n; used for : s, ls;
      |    plus-succ : plus(n, succ(m)) = succ(plus(n, m)); used for : s, ls;
      |    even-zero : even(zero); used for : s, ls;
      |    even-succ : even(succ(succ(n))) ↔ even(n); used for : s, ls;
      |end specification
      |""".stripMargin

  /**
   * zero-plus is the theorem whose statement the check test later rewrites; even-two and plus-one
   * are the two proofs that the delete test saves.
   */
  val natbSequents =
    """lemmas
      |  even-two : ⊦ even(succ(succ(zero)));
      |  plus-one : ⊦ plus(n, succ(zero)) = succ(n);
      |  zero-plus : ⊦ plus(zero, n) = n; used for : s;
      |""".stripMargin

  val natcSpec =
    """enrich natb with
      |  functions double : nat → nat;
      |end enrich
      |""".stripMargin

  /**
   * plus-two is the proof that gets exported for the Add Extern test, and zero-plus-double is the
   * natc proof that the check test expects to be reported.
   */
  val natcSequents =
    """lemmas
      |  plus-two : ⊦ plus(n, succ(succ(zero))) = succ(succ(n));
      |  zero-plus-double : ⊦ plus(zero, double(n)) = double(n);
      |""".stripMargin

  def lemma(name: String): Lemmainfo0 =
    // fail throws, so an unknown name stops the test with that name in the message instead of
    // yielding a value.
    devinfo.get.devinfobase.thelemmas.find(_.lemmaname == name).getOrElse(fail(s"no theorem $name"))

  def proofsDir(p: String, unit: String): java.io.File = path(s"?/$p/specs/$unit/proofs").toFile

  /** Proves the theorem with the simplifier (exported when exportp), keeps the proof and saves the unit. */
  def proveBySimplifier(name: String, exportp: Boolean = false): Unit = {
    send(BeginProofCommand(name)).assertOk()
    // The simplifier step is sent only while the goal is still open after beginning, so the helper
    // also works when no step is needed.
    if (!proofFinished) send(ApplyRuleCommand("simplifier")).assertOk()
    assertTrue(proofFinished, name)
    // Exporting happens before Close because it works on the open proof.
    if (exportp) send(ExportProofCommand(None)).assertOk()
    send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
    // provedp is checked only after the save, once the kept proof is part of the stored unit.
    send(SaveUnitCommand()).assertOk()
    assertTrue(lemma(name).provedp, name)
  }

  /** natb installed and worked on, its theorems loaded; the project's name. */
  def openNatb(): String = openUnitWithTheorems("menus", "natb", natbSpec, natbSequents)

  /** natb and natc (enriching natb) installed, natc worked on with its theorems; the project's name. */
  def openNatc(): String = {
    val p = openNatb()
    // The specification file is written before Create, which keeps an existing file, so natc gets
    // this enrichment text.
    writeFile(s"?/$p/specs/natc/specification.utf8", natcSpec)
    send(CreateSpecificationCommand(), "Specification" -> Text("natc"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("natc"))).assertOk()
    // Switching to natc makes the following theorem load apply to natc rather than natb.
    send(WorkOnUnitCommand(Some(Specname("natc")))).assertOk()
    writeFile(s"?/$p/specs/natc/sequents.utf8", natcSequents)
    send(LoadNewTheoremsCommand()).assertOk()
    p
  }

  def showsTheProjectLast(r: Result): Boolean =
    // Only window events are compared, and any other events in between are ignored. For example,
    // unit, display, project gives true; project, unit gives false; and no window events gives
    // false.
    r.events.collect { case e: WindowProjectEvent => e; case e: WindowUnitEvent => e; case e: WindowStrategyEvent => e }
      .lastOption.exists(_.isInstanceOf[WindowProjectEvent])

  @Test
  def closingTheLastUnitShowsTheProjectAgain(): Unit = {
    openNatb()
    send(SaveUnitCommand()).assertOk()
    val r = send(CloseThisUnitCommand()).assertOk()
    assertFalse(devinfo.get.devinfocurrentunitp)
    // The failure message shows only the first 2000 characters of the events, to keep it short.
    assertTrue(showsTheProjectLast(r), r.events.toString.take(2000))
  }

  @Test
  def fixProjectEndsOnTheProject(): Unit = {
    openNatb()
    send(SaveUnitCommand()).assertOk()
    send(CloseThisUnitCommand()).assertOk()
    val r = send(FixProjectCommand()).assertOk()
    // Fix Project passes through a unit window, yet it must still end on the project.
    assertTrue(r.events.exists(_.isInstanceOf[WindowUnitEvent]), r.events.toString.take(2000))
    assertTrue(showsTheProjectLast(r), r.events.toString.take(2000))
  }

  @Test
  def reloadConfigFileWithoutASimplifierSectionTakesTheNewConfig(): Unit = {
    val p = openNatb()
    writeFile(s"?/$p/specs/natb/config", "heuristics:\n  simplifier\n")
    send(ReloadConfigCommand()).assertOk()
    // The config text becomes the pair ("heuristics:", List(List("simplifier"))): a section header
    // followed by its lines split into words.
    assertEquals(List(("heuristics:", List(List("simplifier")))), devinfo.get.devinfosysinfo.sysdatas.dataconfigs)
  }

  @Test
  def unlockProofdirUnlocksOnlyALockedDirectory(): Unit = {
    val p = openNatb()
    // With no lock file present, the command only reports this and asks nothing.
    assertTrue(send(UnlockProofdirCommand()).display("").contains("The directory is not locked."))
    val lock = new java.io.File(proofsDir(p, "natb"), "lock")
    // createNewFile returns false if the file already exists, so this also confirms that no lock
    // was present.
    assertTrue(lock.createNewFile())
    // Once the lock exists, the command asks for confirmation, and the Yes answer removes the
    // lock.
    val r = send(UnlockProofdirCommand(), "Really unlock" -> Yes)
    assertTrue(r.dialogs.exists(_.contains("Really unlock")), r.events.toString.take(2000))
    assertFalse(lock.exists)
  }

  @Test
  def replayStopsAtAStepThatNoLongerAppliesAndKeepsThePartialProof(): Unit = {
    openNatb()
    proveBySimplifier("even-two")
    // without even-succ the simplifier step of the proof no longer applies
    send(DeleteLocalSimplifierRulesCommand(Some(List("even-succ")))).assertOk()
    send(SaveUnitCommand()).assertOk()
    send(ReplaySomeProofsCommand(None), "Which theorems" -> Pick("even-two")).assertOk()
    // Replay leaves no proof open and keeps the partial proof as unproved but existing.
    assertFalse(devinfo.get.devinfosysinfo.current_proofp)
    assertFalse(lemma("even-two").provedp)
    assertTrue(lemma("even-two").proofexistsp)
    send(ContinueProofCommand("even-two")).assertOk()
    // Only the normalize step from the start of the proof is left; the simplifier step was
    // dropped.
    assertEquals(List("normalize"), proofSteps.map(_._2))
    assertFalse(proofFinished)
  }

  @Test
  def deleteSomeProofsDeletesTheChosenProofsFiles(): Unit = {
    val p = openNatb()
    proveBySimplifier("even-two")
    proveBySimplifier("plus-one")
    assertTrue(new java.io.File(proofsDir(p, "natb"), "even-two.proof").exists)
    send(DeleteSomeProofsCommand(), "Delete the proofs" -> Pick("even-two")).assertOk()
    assertFalse(new java.io.File(proofsDir(p, "natb"), "even-two.proof").exists)
    assertFalse(lemma("even-two").provedp)
    // The proof that was not picked keeps both its file and its proved status.
    assertTrue(new java.io.File(proofsDir(p, "natb"), "plus-one.proof").exists)
    assertTrue(lemma("plus-one").provedp)
  }

  @Test
  def addExternTakesOnlyAProofOfTheCurrentGoal(): Unit = {
    openNatc()
    proveBySimplifier("plus-two", exportp = true)
    send(BeginProofCommand("zero-plus-double")).assertOk()
    // assertOk is not called here because an error is expected: the exported proof proves
    // plus-two's goal, not this one.
    val r = send(AddExternProofCommand(), "Add which exported proof" -> Pick("plus-two"))
    assertTrue(r.errors.exists(_.contains("not a proof of the goal of zero-plus-double")), r.errors.toString)
    assertFalse(proofFinished)
    // Answering No discards the failed attempt before plus-two's own proof begins.
    send(CloseProofCommand(), "Keep the changes" -> No).assertOk()
    send(BeginProofCommand("plus-two")).assertOk()
    send(AddExternProofCommand(), "Add which exported proof" -> Pick("plus-two")).assertOk()
    assertTrue(proofFinished)
  }

  @Test
  def deleteHeuristicInfoDeletesOnlyTheChosenKind(): Unit = {
    openNatb()
    send(AddSpecheuinfoCommand(), "Add which heuristic information" -> Pick("size functions", "constructor functions"),
      "size functions" -> Pick("succ"), "constructor functions" -> Pick("succ")).assertOk()
    def names(ops: List[kiv.expr.NumOp]) = ops.map(o => kiv.printer.Prettyprint.lformat("~A", o))
    assertEquals(List("succ"), names(devinfo.get.devinfobase.get_sizefcts))
    assertEquals(List("succ"), names(devinfo.get.devinfobase.get_constrfcts))
    // The choice names both the kind and the function, so only the size-function entry is removed.
    send(DeleteSpecheuinfoCommand(), "Delete which heuristic information" -> Pick("size function succ")).assertOk()
    assertEquals(Nil, names(devinfo.get.devinfobase.get_sizefcts))
    assertEquals(List("succ"), names(devinfo.get.devinfobase.get_constrfcts))
  }

  @Test
  def checkSpecTheoremsReportsTheProofsThatUseAChangedTheorem(): Unit = {
    val p = openNatc()
    proveBySimplifier("plus-two")
    proveBySimplifier("zero-plus-double")
    val ok = send(CheckSpecTheoremsCommand()).assertOk().display("Check Spec Theorems")
    // Before the change, every proof in natc relies only on current theorems.
    assertTrue(ok.contains("use only theorems"), ok)
    // zero-plus of natb, which the proof of zero-plus-double used, is changed
    send(WorkOnUnitCommand(Some(Specname("natb")))).assertOk()
    writeFile(s"?/$p/specs/natb/sequents.utf8", natbSequents.replace("plus(zero, n) = n", "plus(zero, n) = plus(n, zero)"))
    // LoadTheorems reads the changed file into natb's base, replacing the stored statement of
    // zero-plus.
    send(LoadTheoremsCommand()).assertOk()
    send(SaveUnitCommand()).assertOk()
    // natb, closed last, leaves its base to the loaded bases of the specifications that natc gets
    send(CloseUnitCommand(Specname("natc"))).assertOk()
    send(CloseThisUnitCommand()).assertOk()
    // natc is reopened so it picks up natb's saved base with the changed zero-plus.
    send(WorkOnUnitCommand(Some(Specname("natc")))).assertOk()
    val text = send(CheckSpecTheoremsCommand()).assertOk().display("Check Spec Theorems")
    // The report names zero-plus-double and the old statement it relied on; plus-two, whose proof
    // does not use zero-plus, must be absent.
    assertTrue(text.contains("zero-plus-double") && text.contains("plus(zero, n) = n") && !text.contains("plus-two"), text)
  }

  @Test
  def hideSimplifierRulesWithNothingChosenKeepsTheHiddenRules(): Unit = {
    val p = openNatc()
    // even-succ is an axiom of natb, and it is offered for hiding inside natc.
    send(HideSimplifierRulesCommand(), "Hide which simplifier rules" -> Pick("even-succ")).assertOk()
    val hidden = readFile(s"?/$p/specs/natc/proofs/hiddensimprules")
    assertTrue(hidden.contains("even-succ"), hidden)
    // Picking nothing must leave the file text unchanged, compared as a whole string.
    send(HideSimplifierRulesCommand(), "Hide which simplifier rules" -> Pick()).assertOk()
    assertEquals(hidden, readFile(s"?/$p/specs/natc/proofs/hiddensimprules"))
  }
}
