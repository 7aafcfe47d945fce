package kiv.proof

import kiv.communication._
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.project.Specname
import kiv.testing.EngineDriver._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

// The jobs inside a unit (Theorems, Proof, Control, Goal and Simplifier menus), sent as the menus
// send them, on a basic specification whose theorems are small propositional goals.
class ProofJobsTest {

  private val spec =
    """specification
      |  sorts elem;
      |  constants a, b : elem;
      |  functions f : elem → elem;
      |  predicates p : elem;
      |  variables x : elem;
      |  axioms
      |    pa : p(a);
      |    fid : f(x) = x;
      |end specification
      |""".stripMargin

  private val sequents =
    """lemmas
      |  t1 : p(a) ⊦ p(a) ∨ p(b);
      |  t2 : ⊦ p(f(a));
      |  t3 : ⊦ p(a) ∧ p(b);
      |""".stripMargin

  /** A new project with the specification installed, the unit open and its theorems loaded (Theorems > Load). */
  private def openUnit(): String = {
    val p = newProject("proofs")
    writeFile(s"?/$p/specs/base/specification.utf8", spec)    // Create keeps an existing file
    send(CreateSpecificationCommand(), "Specification" -> Text("base"), "Specification Type" -> Pick("basic specification")).assertOk()
    send(InstallUnitCommand(Specname("base"))).assertOk()
    send(WorkOnUnitCommand(Some(Specname("base")))).assertOk()
    writeFile(s"?/$p/specs/base/sequents.utf8", sequents)
    send(LoadTheoremsCommand()).assertOk()
    p
  }

  private def state: Devinfo = devinfo.get
  private def lemma(name: String): Lemmainfo0 =
    state.devinfobase.thelemmas.find(_.lemmaname == name).getOrElse(fail(s"no theorem $name"))
  /** The open goals: the premises of the tree but those closed by a lemma. */
  private def openGoals: List[Seq] = state.devinfoctree.prems.zip(state.devinfoseqinfo)
    .filterNot(g => g._2.goaltype == Lemmagoaltype || g._2.goaltype == Speclemmagoaltype).map(_._1)
  /** Proof > Close, keeping the changes. */
  private def closeProof(): Result = send(CloseProofCommand(), "Keep the changes" -> Yes).assertOk()
  private def pp(e: kiv.expr.Expr): String = kiv.printer.Prettyprint.lformat("~A", e)
  private def ppgoals: List[String] = openGoals.map(g => kiv.printer.Prettyprint.lformat("~A", g))
  private def rule(name: String, answers: (String, Answer)*): Result = send(ApplyRuleCommand(name), answers: _*).assertOk()

  @Test
  def loadViewCopyAndDeleteTheorems(): Unit = {
    openUnit()
    assertEquals(List("fid", "pa", "t1", "t2", "t3"), state.devinfobase.thelemmas.map(_.lemmaname).sorted)
    assertTrue(lemma("pa").is_axiom)
    assertTrue(send(ViewTheoremCommand(None), "" -> Pick("t1")).assertOk().display("t1").contains("p(a) ⊦ p(a) or p(b)"))
    send(CopyTheoremCommand(None), "Copy which" -> Pick("t1"), "Copy the following" -> Yes).assertOk()
    assertEquals(lemma("t1").thelemma, lemma("copied-t1").thelemma)
    send(DeleteTheoremsCommand(None), "Delete which" -> Pick("copied-t1", "t3")).assertOk()
    assertFalse(state.devinfobase.thelemmas.exists(l => l.lemmaname == "copied-t1" || l.lemmaname == "t3"))
    // a sequents file the parser rejects: the user is asked to try again, nothing is loaded
    writeFile(s"?/${state.projectname}/specs/base/sequents.utf8", "lemmas\n  bad : ⊦ p(a;\n")
    val r = send(LoadTheoremsCommand(), "failed" -> No)
    assertTrue(r.dialogs.exists(_.contains("failed")))
    assertFalse(state.devinfobase.thelemmas.exists(_.lemmaname == "bad"))
    // an axiom cannot be changed in the sequents file
    writeFile(s"?/${state.projectname}/specs/base/sequents.utf8", "lemmas\n  pa : ⊦ p(b);\n")
    assertTrue(send(LoadTheoremsCommand()).errors.exists(_.contains("axioms")))
    assertEquals("p(a)", pp(lemma("pa").lemmagoal.goalseq.suc.head))
  }

  @Test
  def proofStatisticsCountTheStepsOfTheTree(): Unit = {
    openUnit()
    // View > Statistic shows the steps of the proof, which are the steps of its tree
    def steps(n: Int): Unit = {
      assertEquals(n, state.devinfoctree.nodecount)
      assertTrue(send(ViewStatisticCommand()).display("Proof statistics").contains(s"Proof steps: $n"))
    }
    send(BeginProofCommand("t3")).assertOk()
    rule("conjunction right")
    rule("cut formula", "Cut Formula" -> Text("p(b)"))
    steps(2)
    send(BacktrackCommand()).assertOk()
    steps(1)
    // the simplifier heuristic turns the goal ⊦ p(b) into ¬ p(b) ⊦
    send(NextGoalCommand()).assertOk()
    send(SelectHeuristicsCommand(Some((Some(true), List("simplifier"))))).assertOk()
    assertEquals(List(" ⊦ p(a)", "not p(b) ⊦ "), ppgoals)
    steps(2)
    send(EnableHeuristicsCommand(false)).assertOk()
    closeProof()
    send(LoadProofCommand(Some("t3"))).assertOk()
    steps(2)
  }

  @Test
  def proofClosesIsSavedReloadedAndReplayed(): Unit = {
    val p = openUnit()
    send(BeginProofAskCommand(), "Begin a proof" -> Pick("t1")).assertOk()
    assertEquals("t1", state.devinfosysinfo.proofname)
    // the proof starts with the normalized goal p(a), ¬ p(a), ¬ p(b) ⊦
    assertEquals(1, openGoals.length)
    assertTrue(send(ApplyRuleCommand("disjunction right")).errors.exists(_.contains("not applicable")))
    rule("negation left", "negation left" -> Pick("not p(a)"))
    assertFalse(proofFinished)
    rule("axiom")
    assertTrue(proofFinished)
    // the tree keeps every step: normalize, negation left, axiom
    assertEquals(3, state.devinfoctree.nodecount)
    closeProof()
    // before the base is saved, the window's theorem tree has t1 under Proved only
    val tree = jkiv.gui.strategywindow.LemmaTreeNode.buildModel(state.devinfobase.thelemmas.map(new jkiv.database.Theorem(_)))
    assertEquals(List("Unproved (2)", "Proved (1)", "Axioms (2)"),
      (0 until tree.getChildCount(tree.getRoot)).map(tree.getChild(tree.getRoot, _).toString).toList)
    send(SaveUnitCommand()).assertOk()
    assertTrue(lemma("t1").provedp)
    assertTrue(path(s"?/$p/specs/base/proofs").toFile.list().exists(_.contains("t1")))
    // close and reopen the unit: the proof is read back from the files
    send(CloseThisUnitCommand()).assertOk()
    send(WorkOnUnitCommand(Some(Specname("base")))).assertOk()
    assertTrue(lemma("t1").provedp)
    send(ContinueProofAskCommand(), "Continue the proof" -> Pick("t1")).assertOk()
    assertTrue(proofFinished)
    assertEquals(3, state.devinfoctree.nodecount)
    closeProof()
    val r = send(ReplaySomeProofsCommand(None), "Which theorems" -> Pick("t1")).assertOk()
    assertTrue(r.displays.isEmpty, r.displays.toString)
    assertTrue(lemma("t1").provedp)
    // the proof deleted: the theorem is unproved
    send(DeleteProofCommand("t1")).assertOk()
    assertFalse(lemma("t1").proofexistsp)
  }

  /** Proves t1 (negation left, axiom) and keeps the proof. */
  private def proveT1(): Unit = {
    send(BeginProofAskCommand(), "Begin a proof" -> Pick("t1")).assertOk()
    rule("negation left", "negation left" -> Pick("not p(a)"))
    rule("axiom")
    closeProof()
  }

  @Test
  def savingTheTheoremBaseWritesTheProofFilesWhileTheDirectoryIsLocked(): Unit = {
    val p = openUnit()
    proveT1()
    val dir = path(s"?/$p/specs/base/proofs").toFile
    // the info and proof files are pipes: the save waits in opening each until the reader opens it
    val files = List("t1.info", "t1.proof").map(new java.io.File(dir, _))
    for (f <- files) assertEquals(0, new ProcessBuilder("mkfifo", f.getPath).start().waitFor())
    @volatile var locked = false
    val reader = new Thread(() => for (f <- files) {
      val in = new java.io.FileInputStream(f)
      // the info is written first: the save now waits before the proof
      if (f == files.head) locked = new java.io.File(dir, "lock").exists
      in.transferTo(java.io.OutputStream.nullOutputStream()); in.close()
    })
    reader.setDaemon(true)
    reader.start()
    send(SaveUnitCommand()).assertOk()
    reader.join(10000)
    assertTrue(locked)
    assertFalse(new java.io.File(dir, "lock").exists)
  }

  @Test
  def savingAProofThatClosesACycleWithATheoremSavedMeanwhileSavesNothing(): Unit = {
    val p = openUnit()
    writeFile(s"?/$p/specs/base/sequents.utf8", sequents + "  la : ⊦ p(a);\n  lb : ⊦ p(a);\n")
    send(LoadTheoremsCommand()).assertOk()
    val dir = path(s"?/$p/specs/base/proofs")
    // another session proves la with lb and saves: its theorem base and proof files
    send(BeginProofCommand("la")).assertOk()
    send(ApplyLemmaCommand("lb")).assertOk()
    closeProof()
    send(SaveUnitCommand()).assertOk()
    val other = List("Base", "la.proof", "la.info").map(f => f -> java.nio.file.Files.readAllBytes(dir.resolve(f)))
    send(DeleteProofCommand("la")).assertOk()
    send(SaveUnitCommand()).assertOk()
    // this session proves lb with la; the other session's files are saved meanwhile
    send(BeginProofCommand("lb")).assertOk()
    send(ApplyLemmaCommand("la")).assertOk()
    closeProof()
    for ((f, bytes) <- other) java.nio.file.Files.write(dir.resolve(f), bytes)
    dir.resolve("Base").toFile.setLastModified(System.currentTimeMillis() + 10000)
    val r = send(SaveUnitCommand())
    assertTrue(r.displays.exists(_._2.contains("Cycle detected")), r.displays.toString)
    assertFalse(dir.resolve("lb.proof").toFile.exists)
  }

  @Test
  def copyingATheoremWhoseProofCannotBeWrittenLeavesTheDirectoryUnlocked(): Unit = {
    val p = openUnit()
    proveT1()
    send(SaveUnitCommand()).assertOk()
    // reopened, the base holds the proof in its files only
    send(CloseThisUnitCommand()).assertOk()
    send(WorkOnUnitCommand(Some(Specname("base")))).assertOk()
    val dir = path(s"?/$p/specs/base/proofs").toFile
    // a directory in the place of the copy's proof file: the proof cannot be written
    assertTrue(new java.io.File(dir, "copied-t1.proof").mkdir())
    send(CopyTheoremCommand(Some("t1")))
    assertFalse(new java.io.File(dir, "lock").exists)
  }

  @Test
  def goalsLemmasAndBacktracking(): Unit = {
    openUnit()
    send(BeginProofCommand("t3")).assertOk()
    rule("conjunction right")
    assertEquals(List("p(a)", "p(b)"), openGoals.map(g => pp(g.suc.head)))
    assertEquals(1, state.devinfosysinfo.currentgoal)
    assertTrue(send(OpenGoalsCommand()).assertOk().display("Open goals").contains("1 of 2"))
    send(NextGoalCommand()).assertOk()
    assertEquals(2, state.devinfosysinfo.currentgoal)
    send(SwitchGoalCommand(1)).assertOk()
    assertEquals("p(a)", pp(state.devinfoseq.suc.head))
    // the axiom pa closes the goal ⊦ p(a): a lemma goal remains, the next open goal is current
    send(ApplyLemmaCommand("pa")).assertOk()
    assertEquals(List("p(b)"), openGoals.map(g => pp(g.suc.head)))
    assertEquals("p(b)", pp(state.devinfoseq.suc.head))
    // the tree pruned at its root: the theorem is the only goal again; Backtrack undoes the prune
    send(PruneTreeCommand(state.devinfosysinfo.treewindow, Some(Treepath(Nil)))).assertOk()
    assertTrue(state.devinfoctree.seqp)
    send(BacktrackCommand()).assertOk()
    assertEquals(List("p(b)"), openGoals.map(g => pp(g.suc.head)))
    // the lemma was applied without a backtrack point of its own: one step back undoes it
    // together with the switch to goal 1, two more steps undo the switch to goal 2 and the rule
    send(BacktrackCommand()).assertOk()
    assertEquals(List("p(a)", "p(b)"), openGoals.map(g => pp(g.suc.head)))
    assertEquals(2, state.devinfosysinfo.currentgoal)
    send(BacktrackCommand()).assertOk()
    send(BacktrackCommand()).assertOk()
    assertTrue(state.devinfoctree.seqp)
    assertEquals(1, openGoals.length)
    val r = send(BacktrackCommand())
    assertTrue((r.errors ++ r.displays.map(_._2)).exists(_.contains("no more backtrackpoints")), r.events.toString)
    assertTrue(send(ShowCurrentTreeCommand(false)).assertOk().events.exists(_.isInstanceOf[TreeOpenEvent]))
    // an axiom needs no proof
    closeProof()
    assertTrue(send(BeginProofCommand("pa")).errors.exists(_.contains("axiom")))
  }

  @Test
  def simplifierRulesProveTheoremsAndAreDependencies(): Unit = {
    openUnit()
    send(AddSimplifierRulesCommand(None), "Add which simplifier rules" -> Pick("fid")).assertOk()
    assertTrue(lemma("fid").is_simprule)
    send(DeleteSimplifierRulesCommand(None), "Delete which simplifier rules" -> Pick("fid")).assertOk()
    assertFalse(lemma("fid").is_simprule)
    send(BeginProofCommand("t2")).assertOk()
    assertTrue(send(ApplyRuleCommand("simplifier")).errors.exists(_.contains("not applicable")))
    closeProof()
    send(AddLocalSimplifierRulesCommand(None), "Add which local simplifier rules" -> Pick("fid", "pa")).assertOk()
    assertTrue(send(viewLocalSimplifierRulesCommand()).assertOk().display("Local simplifier rules").contains("fid"))
    send(BeginProofCommand("t2")).assertOk()
    rule("simplifier")
    assertTrue(proofFinished)
    closeProof()
    send(SaveUnitCommand()).assertOk()
    assertTrue(lemma("t2").provedp)
    assertEquals(List("fid", "pa"), lemma("t2").usedlemmas.sorted)
    // replaying the proof keeps the step: the rules it used are still there
    val r = send(NewReplaySomeProofsCommand(Some(List("t2")))).assertOk()
    assertTrue(r.displays.isEmpty, r.displays.toString)
    assertTrue(lemma("t2").provedp)
  }

  @Test
  def partialProofWithRuleArgumentsIsUpdatedSavedAndContinued(): Unit = {
    val p = openUnit()
    send(BeginProofCommand("t3")).assertOk()
    // a rule whose argument the user types: cut with p(b)
    rule("cut formula", "Cut Formula" -> Text("p(b)"))
    val goals = List("p(b) ⊦ p(a) and p(b)", " ⊦ p(b), p(a) and p(b)")
    assertEquals(goals, ppgoals)
    send(UpdateProofCommand()).assertOk()
    send(SaveUnitCommand()).assertOk()
    closeProof()
    assertTrue(lemma("t3").proofexistsp)
    assertFalse(lemma("t3").provedp)
    send(ContinueProofCommand("t3")).assertOk()
    assertEquals(goals, ppgoals)
    assertTrue(send(ShowGoalinfoCommand()).assertOk().display("goal").contains("goal number"))
    // the current goal becomes a theorem of its own, which closes it
    send(MakeCurrentLemmaCommand(), "Rename Lemma" -> Text("t3lem")).assertOk()
    assertEquals(state.devinfoctree.prem(1), lemma("t3lem").lemmagoal.goalseq)
    assertEquals(List(" ⊦ p(b), p(a) and p(b)"), ppgoals)
    send(ExportProofCommand(None)).assertOk()
    assertTrue(path(s"?/$p/specs/base/export").toFile.list().exists(_.startsWith("t3")))
    // the changes since the save are discarded: the saved proof is back
    closeProof()
    send(NewDeleteSomeProofsCommand(None), "Discard the proofs" -> Pick("t3")).assertOk()
    send(ContinueProofCommand("t3")).assertOk()
    assertEquals(goals, ppgoals)
  }

  @Test
  def featuresAndRenaming(): Unit = {
    openUnit()
    send(SetTheoremFeaturesCommand("t2", Set("simp"))).assertOk()
    assertTrue(lemma("t2").is_simprule)
    send(AddFeatureCommand(), "Add a feature" -> Pick("t1"), "Feature" -> Text("localsimp")).assertOk()
    assertTrue(lemma("t1").is_localsimprule)
    send(DeleteFeatureCommand(), "of which theorems" -> Pick("t1"), "which features" -> Pick("ls")).assertOk()
    assertFalse(lemma("t1").is_localsimprule)
    send(RenameTheoremCommand("t2", "t2new")).assertOk()
    assertTrue(lemma("t2new").is_simprule)
    assertFalse(state.devinfobase.thelemmas.exists(_.lemmaname == "t2"))
    // a basic specification has no procedures to label
    assertTrue(send(AddLabelsCommand()).display("Add Labels").contains("no procedures"))
  }

  @Test
  def someProofsRunWithoutTheUserAndProofsAreInvalidated(): Unit = {
    openUnit()
    send(AddLocalSimplifierRulesCommand(Some(List("fid", "pa")))).assertOk()
    // Begin Some Proofs with the unit's heuristics: the simplifier
    send(BeginProofCommand("t1")).assertOk()
    send(SelectHeuristicsCommand(Some((Some(true), List("simplifier"))))).assertOk()
    closeProof()
    send(BeginSomeProofsCommand(None), "Which theorems" -> Pick("t2")).assertOk()
    assertFalse(state.devinfosysinfo.current_proofp)
    assertTrue(lemma("t2").provedp)
    // an invalidated proof is kept but no longer valid; replaying it makes it valid again
    send(InvalidateProofCommand("t2", false)).assertOk()
    assertFalse(lemma("t2").strongvalidp)
    assertTrue(lemma("t2").proofexistsp)
    send(NewReplaySomeProofsCommand(Some(List("t2")))).assertOk()
    assertTrue(lemma("t2").provedp && lemma("t2").strongvalidp)
  }

  @Test
  def aProofStepWhoseLemmaChangedIsPrunedWhenTheProofIsContinued(): Unit = {
    val p = openUnit()
    writeFile(s"?/$p/specs/base/sequents.utf8", sequents + "  la : ⊦ p(a);\n")
    send(LoadTheoremsCommand()).assertOk()
    send(BeginProofCommand("t3")).assertOk()
    rule("conjunction right")
    send(ApplyLemmaCommand("la")).assertOk()
    assertEquals(List("p(b)"), openGoals.map(g => pp(g.suc.head)))
    closeProof()
    assertEquals(List("la"), lemma("t3").usedlemmas)
    // the proof is kept in the theorem base (not saved yet): it can be viewed
    val v = send(ViewProofCommand(None), "View the proof" -> Pick("t3")).assertOk()
    assertTrue(v.events.exists { case ProofTreeEvent(td) => td.toString.contains("conjunction right"); case _ => false })
    // the lemma is changed in the sequents file and loaded again
    writeFile(s"?/$p/specs/base/sequents.utf8", sequents + "  la : ⊦ p(b);\n")
    send(LoadTheoremsCommand()).assertOk()
    assertEquals("p(b)", pp(lemma("la").lemmagoal.goalseq.suc.head))
    val r = send(ContinueProofCommand("t3")).assertOk()
    assertTrue(r.display("no longer valid").contains("la"))
    assertEquals(List("p(a)", "p(b)"), openGoals.map(g => pp(g.suc.head)))
  }

  @Test
  def heuristicsAndOptions(): Unit = {
    openUnit()
    send(AddLocalSimplifierRulesCommand(Some(List("fid", "pa")))).assertOk()
    send(BeginProofCommand("t2")).assertOk()
    assertFalse(proofFinished)
    // switched on, the simplifier heuristic proves the goal at once
    send(SelectHeuristicsCommand(None), "Select heuristics" -> Pick("Select your own"), "heuristics" -> Pick("simplifier")).assertOk()
    assertEquals(List("simplifier"), state.devinfosysinfo.currentheuristics.map(_._1))
    assertTrue(proofFinished)
    send(EnableHeuristicsCommand(false)).assertOk()
    assertTrue(state.devinfosysinfo.heuristicsoffp)
    closeProof()
    // options: with only the basic rules, the goal is not normalized when a proof begins
    assertTrue(send(ShowOptionsDialogCommand()).events.exists(_.isInstanceOf[SelectOptionsEvent]))
    val opts = state.devinfosysinfo.sysoptions.theoptions
    send(OptionsCommand(opts.map(o => o.copy(thebooloption = o.optionname.contains("Use only basic rules")
      || o.thebooloption && !o.optionname.contains("Use normal rules"))))).assertOk()
    assertTrue(state.devinfosysinfo.sysoptions.usebasicrulesp)
    send(BeginProofCommand("t1")).assertOk()
    assertTrue(state.devinfoctree.seqp)
  }

  @Test
  def aProofThatAppliesAnAxiomOfItsUnitWithAnInstanceLoadsBack(): Unit = {
    openUnitWithTheorems("lemmainst", "nat",
      """specification
        |  sorts nat;
        |  constants zero : nat;
        |  functions succ : nat → nat;
        |            plus : nat × nat → nat;
        |  variables m, n, k : nat;
        |  axioms
        |    plus-zero : ⊦ plus(n, zero) = n;
        |end specification
        |""".stripMargin, "lemmas\n  pz : ⊦ plus(succ(zero), zero) = succ(zero);\n")
    send(BeginProofCommand("pz")).assertOk()
    send(ApplyLemmaCommand("plus-zero")).assertOk()
    rule("simplifier")
    assertTrue(proofFinished)
    closeProof()
    // the lemma goal is plus-zero itself (its instance n := succ(zero) is the rule's argument): the step is kept
    val r = send(LoadProofCommand(Some("pz"))).assertOk()
    assertTrue(r.displays.isEmpty, r.displays.toString)
    assertTrue(proofFinished)
  }

  @Test
  def aProofWhoseRuleTestUsedALocalSimplifierRuleLoadsBack(): Unit = {
    openUnitWithTheorems("ruletest", "prog",
      """specification
        |  sorts nat;
        |  constants zero : nat;
        |  predicates pos : nat;
        |  variables m, n : nat;
        |  axioms
        |    not-pos-zero : ¬ pos(zero);
        |end specification
        |""".stripMargin, "lemmas\n  t : ⊦ ⟨if pos(zero) then n := m else n := zero⟩ (n = zero);\n")
    send(AddLocalSimplifierRulesCommand(Some(List("not-pos-zero")))).assertOk()
    send(BeginProofCommand("t")).assertOk()
    // the test of if negative right needs the local rule not-pos-zero: it is a lemma goal of the step
    rule("if negative right")
    rule("assign right")
    rule("simplifier")
    assertTrue(proofFinished)
    closeProof()
    val r = send(ContinueProofCommand("t")).assertOk()
    assertTrue(r.displays.isEmpty, r.displays.toString)
    assertTrue(proofFinished)
  }

  @Test
  def longProofProtocolListsTheOpenFirstOrderGoalsButNotTheLemmaGoals(): Unit = {
    val p = openUnitWithTheorems("protocol", "prog", kiv.rule.InductionJobsTest.progSpec,
      "lemmas\n  t : ⊦ ⟨if pos(zero) then n := m else n := zero⟩ (n = zero);\n")
    send(AddLocalSimplifierRulesCommand(Some(List("not-pos-zero")))).assertOk()
    send(BeginProofCommand("t")).assertOk()
    // the lemma goal ⊦ ¬ pos(zero) of the if test, and the first-order main goal after the assignment
    rule("if negative right")
    rule("assign right")
    def protocol(): String = {
      send(LatexProofProtocolCommand(), "Print proof protocol for which proofs" -> Pick("### Current proof ###"),
           "Proof Protocol" -> Pick("long")).assertOk()
      val tex = readFile(s"?/$p/specs/prog/proofs/long-t-proof.tex")
      // the title page ends the unit's line with one LaTeX line break; a second one has no line to end
      assertTrue(tex.contains("\\sc prog \\\\\n"), tex)
      tex.substring(tex.indexOf("\\item There"), tex.indexOf("\\noindent 1)"))
    }
    val open = protocol()
    assertTrue(open.contains("There remains one first-order verification condition"), open)
    assertTrue(open.contains("remain open:\n \\Fol n = zero \\Imp n = zero\n"), open)
    rule("simplifier")
    assertTrue(proofFinished)
    val done = protocol()
    assertTrue(done.contains("There remain no first-order verification conditions"), done)
    assertFalse(done.contains("remain open"), done)
  }
}
